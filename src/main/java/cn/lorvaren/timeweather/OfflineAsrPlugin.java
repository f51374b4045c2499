/*
 * Installs and runs offline speech packs. installPack downloads an encrypted RYT1 pack from the
 * given urls, decrypts it with the page's key, unzips it under asr-tmp and renames the result into
 * files/asr/<packId>. Progress goes to the page as installProgress and packStatus events.
 * packStatus lists installed folders. loadPack and recognizeClip pick Whisper (sherpa-onnx) when
 * SherpaWhisperEngine.looksReady accepts the folder, otherwise Vosk. startListening and
 * stopListening run live Vosk dictation through a SpeechService, sharing speech, speechRecognizer,
 * heard and stopLatch between workers and the main thread. Blocking work runs on the cached
 * executor, while answers and events are posted to the main handler. Each pack's Model is opened
 * lazily and guarded by the Pack's own monitor.
 */
package cn.lorvaren.timeweather;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

/**
 * 离线听写包：下载 RYT1 加密包，用页面给的密钥解密、解压到 files/asr/&lt;packId&gt;。
 * Vosk 包用于实时听写和录音片段识别；多语包（Whisper 模型）走 sherpa-onnx，原生库另行下载。
 */
@CapacitorPlugin(
    name = "OfflineAsr",
    permissions = { @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }) }
)
public class OfflineAsrPlugin extends Plugin {

    // Used by every Recognizer and SpeechService here, and to size clip pieces: 16000 / 10 * 2 =
    // 3200 bytes, which is 100 ms of 16-bit mono audio.
    private static final int SAMPLE_RATE = 16000;
    // Static, so worker names (OfflineAsr-1, OfflineAsr-2, …) keep counting across plugin
    // instances.
    private static final AtomicInteger WORKERS = new AtomicInteger();

    /** Installs, model loads and recognition run on these workers, so the plugin thread stays free. */
    private final ExecutorService executor = Executors.newCachedThreadPool(new AsrThreadFactory());
    private final Handler main = new Handler(Looper.getMainLooper());
    // One Pack per id. Guarded by the plugin's monitor: pack() is synchronized and
    // releaseResources locks the plugin.
    private final Map<String, Pack> packs = new HashMap<>();

    /** Live dictation state; set and cleared on the main thread. */
    private volatile SpeechService speech;
    // The Recognizer behind the live service. onFinalResult and releaseResources each null the
    // field before closing the recognizer they read.
    private volatile Recognizer speechRecognizer;
    // Text of the finished utterances for the current dictation. It is reset in
    // startSpeechService, appended by the listener and returned by finishCall.
    private final StringBuilder heard = new StringBuilder();
    // Set by stopSpeechService just before stopping. onFinalResult counts it down so the waiting
    // stopListening worker can read heard.
    private CountDownLatch stopLatch;

    /** 一个听写包：安装目录，Vosk 模型首次使用时打开。 */
    static final class Pack {
        final String packId;
        final File dir;
        Model model;

        Pack(String packId, File dir) {
            this.packId = packId;
            this.dir = dir;
        }
    }

    /** 一个安装阶段的进度，新的百分比交给主线程发给页面。 */
    static final class ProgressCb implements RytPackCrypto.Progress, SherpaNativeLoader.Progress {
        final OfflineAsrPlugin plugin;
        final Pack pack;
        final String stage;
        /**
         * -1 so the first report, even 0, is always posted.
         */
        volatile int percent = -1;

        ProgressCb(OfflineAsrPlugin plugin, Pack pack, String stage) {
            this.plugin = plugin;
            this.pack = pack;
            this.stage = stage;
        }

        @Override
        public void onPercent(int pct) {
            // Download reports after every read, so many reads share a percent. Repeats are
            // dropped, leaving at most 101 events (0–100) per stage.
            if (pct == percent) return;
            percent = pct;
            // The event carries this value even when later ones come before the main thread runs it.
            ProgressCb now = new ProgressCb(plugin, pack, stage);
            now.percent = pct;
            plugin.main.post(new ProgressCallbackTask(now, 0));
        }
    }

    // Synchronized because both the plugin thread and workers call it. An empty id resolves to
    // files/asr itself, since new File(parent, "") yields the parent path.
    private synchronized Pack pack(String packId) {
        Pack p = packs.get(packId);
        if (p == null) {
            p = new Pack(packId, new File(new File(getContext().getFilesDir(), "asr"), packId));
            packs.put(packId, p);
        }
        return p;
    }

    private static Model openModel(Pack pack) throws Exception {
        // Locking the pack makes concurrent loads share one Model, and keeps a load from opening
        // while installPack is swapping the folder.
        synchronized (pack) {
            if (pack.model == null) {
                pack.model = new Model(pack.dir.getAbsolutePath());
            }
            return pack.model;
        }
    }

    private static void requireInstalled(Pack pack) {
        // An empty id is refused outright because pack("") points at files/asr, which is a
        // directory once any pack exists.
        if (pack.packId.isEmpty() || !pack.dir.isDirectory()) {
            throw new IllegalStateException("离线听写包未安装");
        }
    }

    private static String message(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private void resolveOnUi(PluginCall call, JSObject obj) {
        main.post(new PluginCallRunnable(call, obj, 3));
    }

    private void rejectOnUi(PluginCall call, String msg) {
        main.post(new PluginStringRunnable(call, msg, 1));
    }

    private void status(String packId, int pct, String msg) {
        main.post(new RetryTask(this, packId, pct, msg, 0));
    }

    // ---- page methods ----

    /** {packId, key (base64 of 32 bytes), urls: [...] or url}: download, decrypt, unzip. */
    @PluginMethod
    public void installPack(PluginCall call) {
        // Defaults of "" make missing and empty options fail the same check.
        String packId = call.getString("packId", "");
        String key = call.getString("key", "");
        if (packId.isEmpty() || key.isEmpty()) {
            call.reject("缺少 packId 或离线包密钥");
            return;
        }
        // Download, decryption and unzip block, so they run on the executor.
        executor.execute(new InstallApkRunnable(this, pack(packId), call, key));
    }

    /** Installed packs: {packs: [{packId, engine}]}, and installed for a given packId. */
    @PluginMethod
    public void packStatus(PluginCall call) {
        JSArray list = new JSArray();
        // Only subfolders count as packs. listFiles returns null when files/asr does not exist
        // yet, giving an empty list.
        File[] dirs = new File(getContext().getFilesDir(), "asr").listFiles(File::isDirectory);
        if (dirs != null) {
            for (File d : dirs) {
                JSObject p = new JSObject();
                p.put("packId", d.getName());
                p.put("engine", SherpaWhisperEngine.looksReady(d) ? "whisper" : "vosk");
                list.put(p);
            }
        }
        JSObject ret = new JSObject();
        ret.put("packs", list);
        String packId = call.getString("packId");
        // installed is added only when packId is passed; an empty id reports false rather than
        // checking files/asr.
        if (packId != null) {
            ret.put("installed", !packId.isEmpty() && pack(packId).dir.isDirectory());
        }
        call.resolve(ret);
    }

    /** {packId, nativeBaseUrls?}: opens the Vosk model, or for the multilingual pack gets and loads sherpa's native libraries. */
    @PluginMethod
    public void loadPack(PluginCall call) {
        executor.execute(new DownloadRunnable(this, pack(call.getString("packId", "")), call, 0));
    }

    /** {packId, pcm: base64 16 kHz mono PCM16LE, lang?} -> {text}. */
    @PluginMethod
    public void recognizeClip(PluginCall call) {
        executor.execute(new OfflineAsrTask(this, call, 0));
    }

    /** {packId}: dictation from the microphone; partialResult / finalResult events. */
    @PluginMethod
    public void startListening(PluginCall call) {
        // Without permission, the request's result comes back to microphonePermission, which calls
        // startListening again.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "microphonePermission");
            return;
        }
        // Opening the model and recognizer blocks, so it runs on a worker; the service itself
        // starts on the main thread.
        executor.execute(() -> openMicrophone(call));
    }

    @PermissionCallback
    private void microphonePermission(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            startListening(call);
        } else {
            call.reject("需要麦克风权限");
        }
    }

    /** -> {text}: everything heard since startListening; at once with "" when not listening. */
    @PluginMethod
    public void stopListening(PluginCall call) {
        executor.execute(new OfflineAsrTask(this, call, 1));
    }

    @Override
    protected void handleOnDestroy() {
        // Cleanup runs synchronously, before the base class is destroyed.
        new PluginCleanupTask(this, 0).run();
        super.handleOnDestroy();
    }

    private void openMicrophone(PluginCall call) {
        try {
            // Only one dictation at a time: a running service makes this call reject with an
            // error.
            if (speech != null) {
                throw new IllegalStateException("正在听写");
            }
            Pack pack = pack(call.getString("packId", ""));
            requireInstalled(pack);
            Recognizer recognizer = new Recognizer(openModel(pack), SAMPLE_RATE);
            SpeechService service = new SpeechService(recognizer, SAMPLE_RATE);
            // Kept so onFinalResult or releaseResources can close it. The service is handed to the
            // main thread to start.
            speechRecognizer = recognizer;
            main.post(new InstallApkRunnable(this, service, pack, call));
        } catch (Exception e) {
            rejectOnUi(call, message(e));
        }
    }

    // ---- members the dispatchers call ----

    static Thread newWorkerThread(Runnable runnable) {
        Thread t = new Thread(runnable, "OfflineAsr-" + WORKERS.incrementAndGet());
        // One below normal priority (4), so recognition work yields to the UI thread.
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    }

    static void resolveCall(PluginCall call, JSObject result) {
        call.resolve(result);
    }

    static void rejectCall(PluginCall call, String message) {
        call.reject(message);
    }

    static void reportStatus(OfflineAsrPlugin plugin, String packId, int pct, String msg) {
        // Each status is also written to the install debug log. installPack sends -1 as pct on
        // failure, with the error text as msg.
        RytInstallDebug.log("asr " + packId + " " + pct + "% " + msg);
        JSObject s = new JSObject();
        s.put("packId", packId);
        s.put("percent", pct);
        s.put("message", msg);
        plugin.notifyListeners("packStatus", s);
    }

    static void deliverProgress(ProgressCb cb) {
        JSObject p = new JSObject();
        p.put("packId", cb.pack.packId);
        p.put("stage", cb.stage);
        p.put("percent", cb.percent);
        cb.plugin.notifyListeners("installProgress", p);
    }

    /** The stage of cb has finished. */
    static void deliverCompletion(ProgressCb cb) {
        JSObject p = new JSObject();
        p.put("packId", cb.pack.packId);
        p.put("stage", cb.stage);
        // The final event always carries 100 and done, whatever the last reported percent was.
        p.put("percent", 100);
        p.put("done", true);
        cb.plugin.notifyListeners("installProgress", p);
    }

    /** Unzipping: files is the number of files written so far. */
    static void reportPackProgress(OfflineAsrPlugin plugin, Pack pack, int files) {
        JSObject p = new JSObject();
        p.put("packId", pack.packId);
        p.put("stage", "unzip");
        p.put("files", files);
        plugin.notifyListeners("installProgress", p);
    }

    // Runs on a worker. Status milestones are 0 (download), 40 (decrypt), 80 (unzip) and 100
    // (installed). Any failure posts a packStatus with -1 and rejects the call, and the working
    // folder is always removed.
    static void installPack(OfflineAsrPlugin plugin, Pack pack, PluginCall call, String key) {
        Context ctx = plugin.getContext();
        RytInstallDebug.attach(ctx);
        RytInstallDebug.reset();
        // Everything is built under asr-tmp and moves to files/asr/<packId> only when complete.
        File work = new File(new File(ctx.getFilesDir(), "asr-tmp"), pack.packId);
        File enc = new File(work, "pack.ryt");
        File zip = new File(work, "pack.zip");
        File unpacked = new File(work, "unpacked");
        try {
            // An undecodable key fails the install before anything is downloaded.
            byte[] k = RytPackCrypto.decodePackKeyB64(key);
            if (k == null) {
                throw new IllegalStateException("离线包密钥无效");
            }
            List<String> urls = new ArrayList<>();
            // Urls from the array are tried first, and a single url option is appended as the last
            // fallback.
            JSArray given = call.getArray("urls", new JSArray());
            for (int i = 0; i < given.length(); i++) {
                urls.add(given.getString(i));
            }
            if (call.getString("url") != null) {
                urls.add(call.getString("url"));
            }
            // Clears leftovers of an earlier, interrupted attempt so the new one starts empty.
            BergamotMtEngine.deleteRecursive(work);
            plugin.status(pack.packId, 0, "下载离线听写包");
            ProgressCb dl = new ProgressCb(plugin, pack, "download");
            download(urls, enc, dl);
            plugin.main.post(new ProgressCallbackTask(dl, 1));
            plugin.status(pack.packId, 40, "解密");
            ProgressCb dec = new ProgressCb(plugin, pack, "decrypt");
            RytPackCrypto.decryptFileTo(enc, k, zip, dec);
            RytPackCrypto.wipe(k);
            plugin.main.post(new ProgressCallbackTask(dec, 1));
            //noinspection ResultOfMethodCallIgnored
            enc.delete();
            plugin.status(pack.packId, 80, "解压");
            File root = unzip(plugin, pack, zip, unpacked);
            // The model must be closed before its files are deleted. Holding the pack lock keeps
            // openModel from opening the old or half-moved folder.
            synchronized (pack) {
                if (pack.model != null) {
                    pack.model.close();
                    pack.model = null;
                }
                BergamotMtEngine.deleteRecursive(pack.dir);
                //noinspection ResultOfMethodCallIgnored
                pack.dir.getParentFile().mkdirs();
                // root is either unpacked or its single top folder, and it is moved whole into
                // place. If the rename fails, the install is rejected, and the old pack folder has
                // already been deleted.
                if (!root.renameTo(pack.dir)) {
                    throw new IllegalStateException("无法写入离线听写包");
                }
            }
            plugin.status(pack.packId, 100, "已安装");
            JSObject ret = new JSObject();
            ret.put("packId", pack.packId);
            ret.put("installed", true);
            plugin.resolveOnUi(call, ret);
        } catch (Exception e) {
            RytInstallDebug.log("asr install THROW: " + message(e));
            plugin.status(pack.packId, -1, message(e));
            plugin.rejectOnUi(call, message(e));
        } finally {
            // Runs on both paths. After a successful rename, root no longer lies under work, so
            // only the leftovers are deleted.
            BergamotMtEngine.deleteRecursive(work);
        }
    }

    /** Tries the urls in turn; the last failure is thrown when none answers. */
    private static void download(List<String> urls, File out, ProgressCb cb) throws Exception {
        // Thrown as is when the list is empty.
        Exception last = new IllegalStateException("没有下载地址");
        //noinspection ResultOfMethodCallIgnored
        out.getParentFile().mkdirs();
        for (String u : urls) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(u).openConnection();
                conn.setConnectTimeout(20_000);
                conn.setReadTimeout(120_000);
                // A status of 400 or above fails this url and the next one is tried. Anything
                // below 400 is read as the file.
                if (conn.getResponseCode() >= 400) {
                    throw new IllegalStateException("下载失败 HTTP " + conn.getResponseCode());
                }
                // -1 when the server sends no length, in which case no percentages are reported.
                long total = conn.getContentLengthLong();
                try (InputStream in = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    long done = 0;
                    int n;
                    while ((n = in.read(buf)) >= 0) {
                        fos.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            // Computed in long, so done * 100 cannot overflow; for example
                            // 5,242,880 of 10,485,760 bytes gives 50.
                            cb.onPercent((int) (done * 100 / total));
                        }
                    }
                }
                // The first url that downloads completely ends the loop. A failed attempt's
                // partial file is truncated when the next url reopens out.
                return;
            } catch (Exception e) {
                RytInstallDebug.log("asr download fail " + u + ": " + message(e));
                last = e;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        // The error from the last url tried is the one the page sees.
        throw last;
    }

    /** Unzips into dir; a zip holding one top folder gives that folder as the model root. */
    private static File unzip(OfflineAsrPlugin plugin, Pack pack, File zip, File dir) throws Exception {
        int files = 0;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e;
            byte[] buf = new byte[65536];
            while ((e = zis.getNextEntry()) != null) {
                // Entry names are joined under dir as they appear in the zip.
                File out = new File(dir, e.getName());
                if (e.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    out.mkdirs();
                    continue;
                }
                //noinspection ResultOfMethodCallIgnored
                out.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    int r;
                    while ((r = zis.read(buf)) >= 0) {
                        fos.write(buf, 0, r);
                    }
                }
                // Counts written files only, not directories, and reports each count to the page.
                plugin.main.post(new OfflineTaskRunnable(plugin, pack, ++files));
            }
        }
        File[] top = dir.listFiles();
        // An archive holding only folders, or nothing at all, is treated as empty.
        if (files == 0 || top == null) {
            throw new IllegalStateException("离线听写包是空的");
        }
        // For example, a zip whose entries all sit under model/ gives dir/model as the root. A zip
        // with several top-level items gives dir itself.
        return top.length == 1 && top[0].isDirectory() ? top[0] : dir;
    }

    // Whisper packs get sherpa's native libraries downloaded from candidate urls built from
    // nativeBaseUrls, then loaded. Vosk packs just have their Model opened and cached for later
    // calls.
    static void loadPack(OfflineAsrPlugin plugin, Pack pack, PluginCall call) {
        try {
            requireInstalled(pack);
            JSObject ret = new JSObject();
            ret.put("packId", pack.packId);
            if (SherpaWhisperEngine.looksReady(pack.dir)) {
                JSArray bases = call.getArray("nativeBaseUrls", new JSArray());
                // The page's JSArray is copied into a plain String[] for SherpaNativeLoader.
                String[] baseUrls = new String[bases.length()];
                for (int i = 0; i < baseUrls.length; i++) {
                    baseUrls[i] = bases.getString(i);
                }
                ProgressCb cb = new ProgressCb(plugin, pack, "native");
                SherpaNativeLoader.ensureDownloaded(plugin.getContext(), SherpaNativeLoader.downloadUrlCandidates(baseUrls), cb);
                SherpaNativeLoader.ensureLoaded(plugin.getContext());
                // Completion is posted only after the libraries have loaded, so done means usable.
                plugin.main.post(new ProgressCallbackTask(cb, 1));
                ret.put("engine", "whisper");
            } else {
                openModel(pack);
                ret.put("engine", "vosk");
            }
            plugin.resolveOnUi(call, ret);
        } catch (Exception | LinkageError e) {
            plugin.rejectOnUi(call, message(e));
        }
    }

    private static byte[] pcm(PluginCall call) {
        // A missing pcm option decodes "" to an empty array, which is rejected below.
        byte[] pcm = Base64.decode(call.getString("pcm", ""), Base64.DEFAULT);
        if (pcm.length == 0) {
            throw new IllegalStateException("没有录音数据");
        }
        return pcm;
    }

    /** recognizeClip on a worker: the multilingual pack goes to Whisper, a Vosk pack to its Recognizer. */
    static void processCall(OfflineAsrPlugin plugin, PluginCall call) {
        try {
            Pack pack = plugin.pack(call.getString("packId", ""));
            requireInstalled(pack);
            // Whisper packs decode the whole clip at once in the given lang, where "" is passed
            // when absent.
            if (SherpaWhisperEngine.looksReady(pack.dir)) {
                SherpaNativeLoader.ensureLoaded(plugin.getContext());
                JSObject ret = new JSObject();
                ret.put("packId", pack.packId);
                ret.put("engine", "whisper");
                ret.put("text", SherpaWhisperEngine.recognizePcm16le(pack.dir, pcm(call), call.getString("lang", "")));
                plugin.resolveOnUi(call, ret);
                return;
            }
            // Each Vosk clip gets its own Recognizer on the shared Model, so clips recognized in
            // parallel do not share decoder state.
            new InstallApkRunnable(plugin, new Recognizer(openModel(pack), SAMPLE_RATE), call, pack, 1).run();
        } catch (Exception | LinkageError e) {
            plugin.rejectOnUi(call, message(e));
        }
    }

    /** Feeds the clip in 100 ms pieces, collecting each utterance Vosk ends, then the rest. */
    static void runRecognizer(OfflineAsrPlugin plugin, Recognizer recognizer, PluginCall call, Pack pack) {
        try {
            byte[] pcm = pcm(call);
            StringBuilder text = new StringBuilder();
            // 3200-byte pieces, 100 ms each at 16 kHz, 16-bit.
            byte[] piece = new byte[SAMPLE_RATE / 10 * 2];
            for (int off = 0; off < pcm.length; off += piece.length) {
                // The last piece may be short; for example 7000 bytes are fed as 3200, 3200 and
                // 600. Passing len means the stale tail of piece is not read.
                int len = Math.min(piece.length, pcm.length - off);
                System.arraycopy(pcm, off, piece, 0, len);
                // true when Vosk ends an utterance; getResult then returns just that segment.
                if (recognizer.acceptWaveForm(piece, len)) {
                    append(text, recognizer.getResult());
                }
            }
            // getFinalResult flushes whatever audio has not ended an utterance yet.
            append(text, recognizer.getFinalResult());
            JSObject ret = new JSObject();
            ret.put("packId", pack.packId);
            ret.put("engine", "vosk");
            ret.put("text", text.toString());
            plugin.resolveOnUi(call, ret);
        } catch (Exception e) {
            plugin.rejectOnUi(call, message(e));
        } finally {
            // The recognizer is closed on success and on failure alike.
            recognizer.close();
        }
    }

    /** A field of Vosk's JSON result, "" when absent. */
    private static String field(String voskJson, String name) {
        try {
            // Malformed JSON yields "" instead of an error, and the value is trimmed.
            return new JSONObject(voskJson).optString(name, "").trim();
        } catch (JSONException e) {
            return "";
        }
    }

    /** Adds the "text" of a Vosk result; returns that text. */
    private static String append(StringBuilder text, String voskJson) {
        String t = field(voskJson, "text");
        if (!t.isEmpty()) {
            // Segments are joined with single spaces and empty ones are skipped.
            if (text.length() > 0) text.append(' ');
            text.append(t);
        }
        return t;
    }

    /** On the main thread: starts reading the microphone; results come as events. */
    static void startSpeechService(OfflineAsrPlugin plugin, SpeechService service, Pack pack, PluginCall call) {
        // Set on the main thread here, which is what makes the "already listening" check in
        // openMicrophone apply.
        plugin.speech = service;
        plugin.heard.setLength(0);
        service.startListening(new RecognitionListener() {
            @Override
            public void onPartialResult(String hypothesis) {
                JSObject p = new JSObject();
                // Vosk puts the unfinished hypothesis under "partial".
                p.put("text", field(hypothesis, "partial"));
                plugin.notifyListeners("partialResult", p);
            }

            @Override
            public void onResult(String hypothesis) {
                JSObject p = new JSObject();
                // heard collects every finished segment, while the event carries only the new one.
                p.put("text", append(plugin.heard, hypothesis));
                plugin.notifyListeners("finalResult", p);
            }

            @Override
            public void onFinalResult(String hypothesis) {
                // Adds the last segment, closes the recognizer and wakes stopListening, in that
                // order, so heard is complete before the latch opens.
                append(plugin.heard, hypothesis);
                Recognizer recognizer = plugin.speechRecognizer;
                plugin.speechRecognizer = null;
                if (recognizer != null) recognizer.close();
                // The latch is null when the service stops without stopListening, for example
                // during cleanup.
                if (plugin.stopLatch != null) plugin.stopLatch.countDown();
            }

            @Override
            public void onError(Exception exception) {
                JSObject p = new JSObject();
                p.put("message", message(exception));
                plugin.notifyListeners("listeningError", p);
            }
        });
        JSObject ret = new JSObject();
        ret.put("packId", pack.packId);
        ret.put("listening", true);
        // The call resolves once the microphone has started; text arrives afterwards only as
        // events.
        call.resolve(ret);
    }

    /** stopListening on a worker: asks the main thread to stop the service, waits for its final result. */
    static void finishCall(OfflineAsrPlugin plugin, PluginCall call) {
        SpeechService service = plugin.speech;
        JSObject ret = new JSObject();
        // When nothing is listening, the answer is "" at once, with no waiting.
        if (service == null) {
            ret.put("text", "");
            plugin.resolveOnUi(call, ret);
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        // Stopping runs on the main thread, where speech and stopLatch are set.
        plugin.main.post(new DownloadRunnable(plugin, service, latch, 2));
        try {
            // Waits at most 5 s. On timeout or interrupt, whatever heard holds so far is returned.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ret.put("text", plugin.heard.toString());
        plugin.resolveOnUi(call, ret);
    }

    /** On the main thread; the service's onFinalResult then releases the latch. */
    static void stopSpeechService(OfflineAsrPlugin plugin, SpeechService service, CountDownLatch latch) {
        // speech is cleared first so a new startListening is accepted. stopLatch is set before
        // stop so onFinalResult can find it.
        plugin.speech = null;
        plugin.stopLatch = latch;
        service.stop();
        service.shutdown();
    }

    // Stops dictation, closes the live recognizer and every cached Model, forgets all packs, then
    // interrupts running workers with shutdownNow.
    static void releaseResources(OfflineAsrPlugin plugin) {
        SpeechService service = plugin.speech;
        plugin.speech = null;
        if (service != null) {
            service.stop();
            service.shutdown();
        }
        Recognizer recognizer = plugin.speechRecognizer;
        plugin.speechRecognizer = null;
        if (recognizer != null) recognizer.close();
        // The plugin lock matches pack(), and each pack lock matches openModel, so no model opens
        // while the cache is being emptied.
        synchronized (plugin) {
            for (Pack pack : plugin.packs.values()) {
                synchronized (pack) {
                    if (pack.model != null) pack.model.close();
                    pack.model = null;
                }
            }
            plugin.packs.clear();
        }
        plugin.executor.shutdownNow();
    }
}
