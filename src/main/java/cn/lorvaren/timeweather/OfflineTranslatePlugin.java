/*
 * Exposes offline translation, language detection and photo text recognition to the JavaScript
 * side as a Capacitor plugin. Requests whose language tag has the base "sr" go to BergamotMtEngine
 * calls for install, status and delete, and are refused by translate. Every other language goes
 * through ML Kit translate models managed by RemoteModelManager, with the on-disk model folder
 * consulted as a second source of truth. Blocking work runs as jobs on one background thread and
 * settles each call through resolveOnUi or rejectOnUi. Cached ML Kit clients are shared between
 * that thread and handleOnDestroy, which closes them all and stops the thread.
 */
package cn.lorvaren.timeweather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 离线翻译：ML Kit 直译 + Bergamot 中↔塞。
 */
@CapacitorPlugin(name = "OfflineTranslate")
public class OfflineTranslatePlugin extends Plugin {

    /**
     * One worker thread runs every queued job in submission order, so a delete never overlaps a
     * download, translate or recognize. A long download therefore delays later requests. After
     * handleOnDestroy calls shutdownNow, the executor refuses new jobs.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so that progress events from the worker thread are sent from the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The call is settled on the UI thread when an activity exists. Otherwise it is settled
     * directly on the calling thread. A kept-alive call stops being kept, so the bridge releases
     * it once it is settled.
     */
    private void resolveOnUi(PluginCall call, JSObject obj) {
        call.setKeepAlive(false);
        if (getActivity() == null) {
            call.resolve(obj);
            return;
        }
        getActivity().runOnUiThread(new PluginCallRunnable(call, obj, 4));
    }

    /**
     * The failure twin of resolveOnUi. It clears keep-alive the same way and hands the message
     * unchanged to the UI thread, or rejects directly when there is no activity.
     */
    private void rejectOnUi(PluginCall call, String msg) {
        call.setKeepAlive(false);
        if (getActivity() == null) {
            call.reject(msg);
            return;
        }
        getActivity().runOnUiThread(new PluginStringRunnable(call, msg, 2));
    }

    /**
     * These three clients are created lazily by the accessors below. Only jobs on the worker
     * thread call those accessors. handleOnDestroy closes the clients and sets them back to null.
     */
    private LanguageIdentifier languageIdentifier;
    private TextRecognizer latinOcr;
    private TextRecognizer chineseOcr;
    /**
     * Maps keys such as "zh->en" to open translators. Reads and writes happen under this map's own
     * monitor, because the worker thread and handleOnDestroy both use it.
     */
    private final Map<String, Translator> translators = new HashMap<>();

    /**
     * The first call creates the client and later calls reuse it. Only translate's auto-detect
     * path reaches this.
     */
    private LanguageIdentifier langId() {
        if (languageIdentifier == null) {
            languageIdentifier = LanguageIdentification.getClient();
        }
        return languageIdentifier;
    }

    private TextRecognizer latinClient() {
        if (latinOcr == null) {
            latinOcr = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        }
        return latinOcr;
    }

    private TextRecognizer chineseClient() {
        if (chineseOcr == null) {
            chineseOcr = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
        }
        return chineseOcr;
    }

    /**
     * Returns the cached translator for the direction, or builds and stores one. Repeated
     * translations of a pair therefore reuse one client. Once closeCachedTranslatorsTouching
     * removes an entry, the next call here builds a fresh client.
     */
    Translator getTranslator(String source, String target) {
        String key = source + "->" + target;
        // Under the map's lock, as handleOnDestroy's closing runs on the main thread.
        synchronized (translators) {
            Translator existing = translators.get(key);
            if (existing != null) {
                return existing;
            }
            TranslatorOptions opts = new TranslatorOptions.Builder()
                .setSourceLanguage(source)
                .setTargetLanguage(target)
                .build();
            Translator t = Translation.getClient(opts);
            translators.put(key, t);
            return t;
        }
    }

    /**
     * The check is an exact match against ML Kit's list, so callers must normalize first ("zh-CN"
     * fails, "zh" passes). Any throwable from the library counts as unsupported.
     */
    private static boolean isMlKitLanguage(String code) {
        if (code == null || code.isEmpty()) {
            return false;
        }
        try {
            List<String> all = TranslateLanguage.getAllLanguages();
            return all != null && all.contains(code);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Keeps only the part before the first '-' and then before the first '_', in lowercase.
     * "sr-Latn-RS" and "SR_rs" give true; "srp" and blank input give false.
     */
    private boolean isSerbianAlias(String code) {
        if (code == null) {
            return false;
        }
        String raw = code.trim().toLowerCase(Locale.US);
        if (raw.isEmpty()) {
            return false;
        }
        String part = raw.contains("-") ? raw.split("-")[0] : raw;
        part = part.contains("_") ? part.split("_")[0] : part;
        return "sr".equals(part);
    }

    /**
     * Support means exactly the ML Kit list. Serbian never reaches this, because normalizeLang
     * maps it to null.
     */
    private boolean isSupported(String code) {
        return isMlKitLanguage(code);
    }

    /**
     * Returns true only when there is no context or the status is SERVICE_MISSING. Other statuses,
     * such as an outdated version, count as present. An exception also counts as present.
     */
    private boolean playServicesMissing() {
        try {
            Context ctx = getContext();
            if (ctx == null) {
                return true;
            }
            int r = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);
            return r == ConnectionResult.SERVICE_MISSING;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean playServicesOk() {
        return !playServicesMissing();
    }

    /** 查询 Bergamot 模型是否就绪 */
    @PluginMethod
    public void bergamotStatus(PluginCall call) {
        JSObject obj = new JSObject();
        obj.put("ready", BergamotMtEngine.looksReady(getContext()));
        obj.put("enSr", BergamotMtEngine.looksReadyPair(getContext(), "en", "sr"));
        obj.put("srEn", BergamotMtEngine.looksReadyPair(getContext(), "sr", "en"));
        obj.put("summary", BergamotMtEngine.statusSummary(getContext()));
        call.resolve(obj);
    }

    /** 取 Bergamot 模型路径 */
    @PluginMethod
    public void bergamotModelPaths(PluginCall call) {
        // Refuses before asking for any path, so the response only ever carries paths for a ready
        // install.
        if (!BergamotMtEngine.looksReady(getContext())) {
            call.reject("bergamot not installed");
            return;
        }
        // Two groups, one per direction. Each holds the model, vocab and lex paths that
        // BergamotMtEngine reports.
        JSObject ensr = new JSObject();
        ensr.put("model", BergamotMtEngine.modelPath(getContext(), "en", "sr", "model"));
        ensr.put("vocab", BergamotMtEngine.modelPath(getContext(), "en", "sr", "vocab"));
        ensr.put("lex", BergamotMtEngine.modelPath(getContext(), "en", "sr", "lex"));
        JSObject sren = new JSObject();
        sren.put("model", BergamotMtEngine.modelPath(getContext(), "sr", "en", "model"));
        sren.put("vocab", BergamotMtEngine.modelPath(getContext(), "sr", "en", "vocab"));
        sren.put("lex", BergamotMtEngine.modelPath(getContext(), "sr", "en", "lex"));
        JSObject obj = new JSObject();
        obj.put("ensr", ensr);
        obj.put("sren", sren);
        obj.put("ok", true);
        call.resolve(obj);
    }

    /**
     * 下载翻译包：塞语走 Bergamot（附带 ML Kit zh-en），其他语言对走 ML Kit。
     * wifiOnly 仅对 ML Kit 生效。
     */
    @PluginMethod
    public void downloadPair(PluginCall call) {
        // Checks Serbian on the raw tags, because normalizeLang would turn any "sr" tag into null
        // and send it down the unsupported path.
        String rawSource = call.getString("sourceLang");
        String rawTarget = call.getString("targetLang");
        if (isSerbianAlias(rawSource) || isSerbianAlias(rawTarget)) {
            // Keeps the call while the background job runs. resolveOnUi and rejectOnUi clear the
            // flag before settling.
            call.setKeepAlive(true);
            String packKeyEnSr = "";
            String packKeySrEn = "";
            // Reads the pack keys straight from the request JSON without decoding them. The en→sr
            // key falls back to "packKeyBase64" when its own field is absent or empty. Any parsing
            // failure leaves both keys as empty strings.
            try {
                JSONObject d = call.getData();
                if (d != null) {
                    packKeyEnSr = d.optString("packKeyEnSrBase64", "");
                    packKeySrEn = d.optString("packKeySrEnBase64", "");
                    if (packKeyEnSr.isEmpty()) {
                        packKeyEnSr = d.optString("packKeyBase64", "");
                    }
                }
            } catch (Throwable ignored) {}
            if (packKeyEnSr == null) {
                packKeyEnSr = "";
            }
            if (packKeySrEn == null) {
                packKeySrEn = "";
            }
            // Fixed here so the lambda captures a final value. In this branch it applies only to
            // the ML Kit zh/en downloads below.
            final boolean wifiOnlyBerg = Boolean.TRUE.equals(call.getBoolean("wifiOnly", false));
            final String enSrPack = packKeyEnSr;
            final String srEnPack = packKeySrEn;
            // The job resets the install log and sends a 2% progress event. It then tries the ML
            // Kit zh→en pivot, installs Bergamot with throttled progress, and settles the call
            // last.
            executor.execute(() -> {
                try {
                    RytInstallDebug.attach(getContext());
                    RytInstallDebug.reset();
                    RytInstallDebug.log("downloadPair bergamot begin");
                    main.post(this::notifyDownloadProgressTwo);
                    // ML Kit zh-en（失败不阻塞 Bergamot）
                    try {
                        DownloadConditions.Builder cb = new DownloadConditions.Builder();
                        if (wifiOnlyBerg) {
                            cb.requireWifi();
                        }
                        DownloadConditions conds = cb.build();
                        RemoteModelManager rm = RemoteModelManager.getInstance();
                        // Downloads the zh and en language models, then the translator's own
                        // model, each blocking this worker thread. A failure at any step only logs
                        // a line and skips ahead to the Bergamot install.
                        Tasks.await(rm.download(new TranslateRemoteModel.Builder("zh").build(), conds));
                        Tasks.await(rm.download(new TranslateRemoteModel.Builder("en").build(), conds));
                        Translator zhEn = getTranslator("zh", "en");
                        Tasks.await(zhEn.downloadModelIfNeeded(conds));
                        RytInstallDebug.log("mlkit zh-en pivot ok");
                        // The 8% event is sent only when the whole pivot download succeeded.
                        main.post(this::notifyDownloadProgressEight);
                    } catch (Throwable mlkitErr) {
                        RytInstallDebug.log("mlkit pivot skip: " + mlkitErr.getMessage());
                    }
                    // This is a one-element array so each onDownloadProgress call can update
                    // the last value it sent. It starts at -1, meaning nothing has been sent yet.
                    final int[] lastPct = new int[] { -1 };
                    // The callback receives this plugin and lastPct and forwards progress through
                    // onDownloadProgress. If the install throws, the outer catch rejects the call.
                    BergamotMtEngine.ensureInstalled(getContext(), enSrPack, srEnPack, new PluginResultCallback(this, lastPct));
                    JSObject res = new JSObject();
                    // The response always names zh→sr with an en pivot, whatever direction the
                    // caller asked for.
                    res.put("sourceLang", "zh");
                    res.put("targetLang", "sr");
                    res.put("ok", true);
                    res.put("engine", "bergamot");
                    res.put("approximate", false);
                    res.put("pivot", "en");
                    resolveOnUi(call, res);
                } catch (Throwable e) {
                    RytInstallDebug.log("downloadPair THROW: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    rejectOnUi(call, e.getMessage() != null ? e.getMessage() : "download pair failed");
                }
            });
            return;
        }
        // null covers a missing tag, "auto", "und" and any base ML Kit cannot map. Each of these,
        // and any unsupported code, gets the same rejection.
        String source = normalizeLang(call.getString("sourceLang"));
        String target = normalizeLang(call.getString("targetLang"));
        if (source == null || target == null || !isSupported(source) || !isSupported(target)) {
            call.reject("need sourceLang and targetLang");
            return;
        }
        if (source.equals(target)) {
            call.reject("source equals target");
            return;
        }

        boolean wifiOnly = Boolean.TRUE.equals(call.getBoolean("wifiOnly", false));
        executor.execute(() -> {
            try {
                DownloadConditions.Builder cb = new DownloadConditions.Builder();
                if (wifiOnly) {
                    cb.requireWifi();
                }
                DownloadConditions conds = cb.build();
                RemoteModelManager rm = RemoteModelManager.getInstance();
                // Downloads the source model, the target model and then the translator's pair
                // model, in that order. Each step blocks until its task finishes or throws into
                // the catch below.
                Tasks.await(rm.download(new TranslateRemoteModel.Builder(source).build(), conds));
                Tasks.await(rm.download(new TranslateRemoteModel.Builder(target).build(), conds));
                Translator tr = getTranslator(source, target);
                Tasks.await(tr.downloadModelIfNeeded(conds));

                // After the downloads, polls the downloaded-model list up to 8 times, sleeping 400
                // ms after each miss, until both codes appear. With source "de", target "en" and a
                // list of just "en", hasS stays false, so the job sleeps and checks again. langs
                // keeps the last list, for the log and the error text.
                boolean listed = false;
                String langs = "";
                for (int retry = 0; retry < 8; retry++) {
                    Set<TranslateRemoteModel> models = Tasks.await(
                        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class)
                    );
                    StringBuilder sb = new StringBuilder();
                    boolean hasS = false;
                    boolean hasT = false;
                    for (TranslateRemoteModel m : models) {
                        String lang = m.getLanguage();
                        if (sb.length() > 0) sb.append(',');
                        sb.append(lang);
                        if (source.equals(lang)) hasS = true;
                        if (target.equals(lang)) hasT = true;
                    }
                    langs = sb.toString();
                    if (hasS && hasT) {
                        listed = true;
                        break;
                    }
                    // Catching the interrupt clears it, so even shutdownNow does not end the
                    // polling early.
                    try { Thread.sleep(400); } catch (InterruptedException ignore) {}
                }
                RytInstallDebug.attach(getContext());
                RytInstallDebug.log("downloadPair mlkit " + source + ">" + target + " listed=" + listed + " langs=[" + langs + "]");
                // Rejects when the models never appeared in the list, even though every download
                // task finished without error.
                if (!listed) {
                    rejectOnUi(call, "翻译包下载后未入库（" + source + "/" + target + "），列表=[" + langs + "]，请重试");
                    return;
                }
                JSObject obj = new JSObject();
                obj.put("sourceLang", source);
                obj.put("targetLang", target);
                obj.put("ok", true);
                obj.put("listed", true);
                obj.put("languages", langs);
                resolveOnUi(call, obj);
            } catch (Exception e) {
                rejectOnUi(call, e.getMessage() != null ? e.getMessage() : "download pair failed");
            }
        });
    }

    /** 列出已下载的语言；塞语以 Bergamot 就绪为准。 */
    @PluginMethod
    public void getDownloadedModels(PluginCall call) {
        // Without Play services, answers at once with an empty list and needsPlayServices, and
        // never reaches the worker thread.
        if (playServicesMissing()) {
            JSObject denied = new JSObject();
            denied.put("languages", new JSArray());
            denied.put("available", false);
            denied.put("needsPlayServices", true);
            call.resolve(denied);
            return;
        }
        executor.execute(
            () -> {
                try {
                    Set<TranslateRemoteModel> models = Tasks.await(
                        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class)
                    );
                    JSArray langs = new JSArray();
                    StringBuilder dbg = new StringBuilder();
                    boolean apiHasSr = false;
                    for (TranslateRemoteModel m : models) {
                        String lang = m.getLanguage();
                        langs.put(lang);
                        if (dbg.length() > 0) dbg.append(',');
                        dbg.append(lang);
                        // A listed "hr" model also counts as Serbian present, which stops the "sr"
                        // entry below from being added.
                        if ("sr".equals(lang) || "hr".equals(lang)) apiHasSr = true;
                    }
                    boolean bergReady = BergamotMtEngine.looksReady(getContext());
                    boolean bergPartial = BergamotMtEngine.hasPartialResidue(getContext());
                    // 塞语：以 Bergamot 就绪为准
                    if (bergReady && !apiHasSr) {
                        langs.put("sr");
                    }
                    // Counted before the disk merge, so the log shows how many entries came from
                    // the API plus the possible "sr".
                    int apiCount = langs.length();
                    // Adds languages from non-empty model folders on disk that the API list
                    // lacked.
                    mergeTranslateLangsFromDisk(langs);
                    RytInstallDebug.attach(getContext());
                    RytInstallDebug.log("getDownloadedModels langs=[" + dbg + "] api=" + apiCount
                        + " final=" + langs.length() + " bergReady=" + bergReady
                        + " bergPartial=" + bergPartial + " playMissing=" + playServicesMissing());
                    Log.i("OfflineTranslate", "getDownloadedModels api=" + apiCount + " final=" + langs.length());
                    JSObject ok = new JSObject();
                    ok.put("languages", langs);
                    ok.put("bergamotReady", bergReady);
                    ok.put("bergamotPartial", bergPartial);
                    // srPartial appears only when leftover Bergamot files exist but the install
                    // does not look ready.
                    if (bergPartial && !bergReady) {
                        ok.put("srPartial", true);
                    }
                    resolveOnUi(call, ok);
                } catch (Exception e) {
                    rejectOnUi(call, e.getMessage() != null ? e.getMessage() : "list models failed");
                }
            }
        );
    }

    @PluginMethod
    public void downloadModel(PluginCall call) {
        // Serbian tags normalize to null and are refused here. Serbian downloads go through
        // downloadPair instead.
        String lang = normalizeLang(call.getString("lang"));
        if (lang == null || !isSupported(lang)) {
            call.reject("unsupported lang");
            return;
        }
        boolean downloadWifiOnly = Boolean.TRUE.equals(call.getBoolean("wifiOnly", false));
        executor.execute(() -> {
            try {
                TranslateRemoteModel model = new TranslateRemoteModel.Builder(lang).build();
                RemoteModelManager rm = RemoteModelManager.getInstance();
                DownloadConditions.Builder cb = new DownloadConditions.Builder();
                if (downloadWifiOnly) {
                    cb.requireWifi();
                }
                // Fetches only the single language model. The pair translator is created and
                // downloaded later, by downloadPair or by translate with downloadIfNeeded.
                Tasks.await(rm.download(model, cb.build()));
                JSObject obj = new JSObject();
                obj.put("lang", lang);
                obj.put("ok", true);
                resolveOnUi(call, obj);
            } catch (Exception e) {
                rejectOnUi(call, e.getMessage() != null ? e.getMessage() : "download failed");
            }
        });
    }

    /**
     * The folder name must split into exactly two parts on '_', and "cn" counts as "zh". With lang
     * "zh", "en_cn" gives true and "en_zh_x" gives false. lang is compared as given, so callers
     * pass it in lowercase.
     */
    private static boolean pairDirTouchesLang(String dirName, String lang) {
        if (dirName == null || lang == null) {
            return false;
        }
        String[] parts = dirName.split("_");
        if (parts.length != 2) {
            return false;
        }
        for (String p : parts) {
            String pl = p == null ? "" : p.toLowerCase(Locale.US);
            if ("cn".equals(pl)) {
                pl = "zh";
            }
            if (lang.equals(pl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by substring on "source->target" keys, so lang "en" closes both "en->de" and
     * "zh->en". Keys are copied first so that removing entries does not disturb the iteration.
     * Close failures are ignored.
     */
    void closeCachedTranslatorsTouching(String lang) {
        if (lang == null || lang.isEmpty()) {
            return;
        }
        try {
            String l = lang.toLowerCase(Locale.US);
            synchronized (translators) {
                ArrayList<String> keys = new ArrayList<>(translators.keySet());
                for (String key : keys) {
                    if (key == null) {
                        continue;
                    }
                    String kl = key.toLowerCase(Locale.US);
                    if (kl.contains(l)) {
                        Translator t = translators.remove(key);
                        if (t != null) {
                            try {
                                t.close();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** 直接删除磁盘上涉及该语言的翻译包目录（含 temp 下的）。 */
    private void purgeTranslateModelDirsForLang(String lang) {
        if (lang == null || lang.isEmpty()) {
            return;
        }
        String code = lang.toLowerCase(Locale.US);
        if ("cn".equals(code)) {
            code = "zh";
        }
        try {
            File modelsDir = new File(getContext().getNoBackupFilesDir(), "com.google.mlkit.translate.models");
            if (!modelsDir.isDirectory()) {
                return;
            }
            File[] entries = modelsDir.listFiles();
            if (entries == null) {
                return;
            }
            for (File e : entries) {
                if (e == null || !e.isDirectory()) {
                    continue;
                }
                String name = e.getName().toLowerCase(Locale.US);
                if (!"temp".equals(name) && !name.startsWith(".")) {
                    if (pairDirTouchesLang(name, code)) {
                        deleteRecursiveQuiet(e);
                    }
                } else if ("temp".equals(name)) {
                    File[] kids = e.listFiles();
                    if (kids != null) {
                        for (File k : kids) {
                            if (k != null && k.isDirectory() && pairDirTouchesLang(k.getName().toLowerCase(Locale.US), code)) {
                                deleteRecursiveQuiet(k);
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** 先走 ML Kit 删除，失败只记警告，再直接清磁盘目录。 */
    private void runDeleteModel(String lang, PluginCall call) {
        // Closes cached translators first so that none still holds the model, then asks ML Kit to
        // delete, then clears the disk whether or not that succeeded. An API failure still
        // resolves with ok true, carrying apiWarning.
        try {
            closeCachedTranslatorsTouching(lang);
            Exception apiErr = null;
            try {
                TranslateRemoteModel model = new TranslateRemoteModel.Builder(lang).build();
                RemoteModelManager rm = RemoteModelManager.getInstance();
                Tasks.await(rm.deleteDownloadedModel(model));
            } catch (Exception e) {
                apiErr = e;
            }
            purgeTranslateModelDirsForLang(lang);
            JSObject obj = new JSObject();
            obj.put("lang", lang);
            obj.put("ok", true);
            if (apiErr != null) {
                obj.put("apiWarning", apiErr.getMessage() != null ? apiErr.getMessage() : apiErr.getClass().getSimpleName());
            }
            resolveOnUi(call, obj);
        } catch (Exception e) {
            rejectOnUi(call, e.getMessage() != null ? e.getMessage() : "delete failed");
        }
    }

    /**
     * Deletes depth-first because a directory can only be removed once it is empty. Each delete
     * result is ignored.
     */
    private static void deleteRecursiveQuiet(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteRecursiveQuiet(k);
            }
        }
        f.delete();
    }

    @PluginMethod
    public void deleteModel(PluginCall call) {
        final String rawLang = call.getString("lang");
        // 塞语：删除 Bergamot 全部模型
        if (isSerbianAlias(rawLang)) {
            executor.execute(() -> {
                try {
                    BergamotMtEngine.deleteAll(getContext());
                    JSObject obj = new JSObject();
                    obj.put("lang", "sr");
                    obj.put("ok", true);
                    obj.put("engine", "bergamot");
                    resolveOnUi(call, obj);
                } catch (Exception e) {
                    rejectOnUi(call, e.getMessage() != null ? e.getMessage() : "delete failed");
                }
            });
            return;
        }
        // Only a null result is refused. Any non-null code goes on to the delete, with no support
        // check.
        String lang = normalizeLang(rawLang);
        if (lang == null) {
            call.reject("need lang");
            return;
        }
        // 异步执行，避免在主线程 Tasks.await
        executor.execute(() -> runDeleteModel(lang, call));
    }

    @PluginMethod
    public void deleteBergamot(PluginCall call) {
        // Does the same work as deleteModel's Serbian branch, but the result carries only ok.
        executor.execute(() -> {
            try {
                BergamotMtEngine.deleteAll(getContext());
                JSObject obj = new JSObject();
                obj.put("ok", true);
                resolveOnUi(call, obj);
            } catch (Exception e) {
                rejectOnUi(call, e.getMessage() != null ? e.getMessage() : "delete failed");
            }
        });
    }

    /**
     * Runs synchronously. available is false when the library threw or returned an empty list.
     */
    @PluginMethod
    public void getSupportedLanguages(PluginCall call) {
        JSArray arr = new JSArray();
        try {
            List<String> all = TranslateLanguage.getAllLanguages();
            if (all != null) {
                for (String code : all) {
                    arr.put(code);
                }
            }
        } catch (Throwable ignored) {
        }
        JSObject obj = new JSObject();
        obj.put("languages", arr);
        obj.put("source", "mlkit");
        obj.put("available", arr.length() > 0);
        call.resolve(obj);
    }

    /**
     * Reports available when "en" is in ML Kit's list or Play services is not missing.
     * needsPlayServices repeats the missing check separately.
     */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        boolean noGms = playServicesMissing();
        boolean available = false;
        try {
            available = isMlKitLanguage("en");
        } catch (Throwable e) {
            available = !noGms;
        }
        JSObject obj = new JSObject();
        obj.put("available", available || !noGms);
        obj.put("engine", "mlkit");
        obj.put("needsPlayServices", noGms);
        call.resolve(obj);
    }

    @PluginMethod
    public void translate(PluginCall call) {
        // Blank or whitespace-only text is refused before any work is queued.
        String text = call.getString("text", "");
        if (text == null || text.trim().isEmpty()) {
            call.reject("empty text");
            return;
        }
        // The defaults mean auto-detect into English when the caller gives neither tag.
        String sourceLang = call.getString("sourceLang", "auto");
        String targetLang = call.getString("targetLang", "en");
        boolean downloadIfNeeded = Boolean.TRUE.equals(call.getBoolean("downloadIfNeeded", false));

        // Decided on the raw tags, because normalizeLang drops "sr" to null, which would look like
        // a request to auto-detect.
        boolean wantSerbian = isSerbianAlias(sourceLang) || isSerbianAlias(targetLang);
        executor.execute(() -> {
            try {
                // Serbian is never translated here. The message depends on whether Bergamot looks
                // ready: it points either to the Bergamot path or to the pack download.
                if (wantSerbian) {
                    if (BergamotMtEngine.looksReady(getContext())) {
                        throw new IllegalStateException("请使用 Bergamot 塞语离线翻译路径");
                    }
                    throw new IllegalStateException("请先下载塞语离线翻译包（中↔塞）");
                }

                String target = normalizeLang(targetLang);
                if (target == null || !isSupported(target)) {
                    throw new IllegalArgumentException("unsupported target: " + targetLang);
                }

                String source = normalizeLang(sourceLang);
                if (source == null) {
                    // Detection runs only when the source normalized to null, for example "auto".
                    // ML Kit's "und" result means it could not decide, and that is refused.
                    String detected = Tasks.await(langId().identifyLanguage(text));
                    if (detected == null || "und".equals(detected)) {
                        throw new IllegalArgumentException("cannot detect language");
                    }
                    // A detected Serbian variant ("sr" or anything starting with "sr") is refused
                    // the same way as an explicit Serbian tag.
                    if ("sr".equalsIgnoreCase(detected) || detected.toLowerCase(Locale.US).startsWith("sr")) {
                        if (BergamotMtEngine.looksReady(getContext())) {
                            throw new IllegalStateException("请使用 Bergamot 塞语离线翻译路径");
                        }
                        throw new IllegalStateException("请先下载塞语离线翻译包（中↔塞）");
                    }
                    source = normalizeLang(detected);
                    if (source == null || !isSupported(source)) {
                        throw new IllegalArgumentException("unsupported detected lang: " + detected);
                    }
                }

                // Same source and target returns the input unchanged, without touching any model.
                if (source.equals(target)) {
                    JSObject same = new JSObject();
                    same.put("text", text);
                    same.put("sourceLang", source);
                    same.put("targetLang", target);
                    same.put("provider", "offline-mlkit");
                    same.put("approximate", false);
                    same.put("approxNote", "");
                    same.put("chars", text.length());
                    resolveOnUi(call, same);
                    return;
                }

                // Builds the set of installed languages from the API, ignoring its failures, and
                // then from non-empty folders on disk.
                HashSet<String> langs = new HashSet<>();
                try {
                    Set<TranslateRemoteModel> models = Tasks.await(
                        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class)
                    );
                    for (TranslateRemoteModel m : models) {
                        String lang = m.getLanguage();
                        if (lang != null) langs.add(lang.toLowerCase(Locale.US));
                    }
                } catch (Exception ignore) {}
                mergeDownloadedTranslateLangsFromDisk(langs);

                // Both codes must be present. With source "de", target "en" and a set of just
                // "en", this is false, and without downloadIfNeeded the call fails with "models
                // not downloaded".
                boolean pairReady = langs.contains(source) && langs.contains(target);
                if (!pairReady && !downloadIfNeeded) {
                    throw new IllegalStateException("models not downloaded");
                }

                Translator tr = getTranslator(source, target);
                // Default conditions impose no Wi-Fi requirement. The pair model is fetched when
                // the caller asked for it or when the check above failed.
                DownloadConditions conds = new DownloadConditions.Builder().build();
                if (downloadIfNeeded || !pairReady) {
                    Tasks.await(tr.downloadModelIfNeeded(conds));
                }
                String out = Tasks.await(tr.translate(text));
                JSObject res = new JSObject();
                res.put("text", out != null ? out : "");
                res.put("sourceLang", source);
                res.put("targetLang", target);
                res.put("provider", "offline-mlkit");
                res.put("approximate", false);
                res.put("approxNote", "");
                res.put("chars", text.length());
                resolveOnUi(call, res);
            } catch (Exception e) {
                rejectOnUi(call, e.getMessage() != null ? e.getMessage() : "offline translate failed");
            }
        });
    }

    /** 从 dataURL/base64 解出位图，过大时按 2 的倍数降采样。 */
    private static Bitmap decodePhoto(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        int comma = trimmed.indexOf(',');
        String b64 = trimmed.startsWith("data:") && comma > 0 ? trimmed.substring(comma + 1) : trimmed;
        b64 = b64.replaceAll("\\s+", "");
        if (b64.isEmpty()) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(b64, Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
        if (bytes == null || bytes.length < 32 || bytes.length > 6 * 1024 * 1024) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        int sample = 1;
        while (opts.outWidth / sample > 1600 || opts.outHeight / sample > 1600) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
    }

    @PluginMethod
    public void recognize(PluginCall call) {
        // Runs both recognizers one after the other on the same bitmap and merges their text. The
        // bitmap is recycled in finally, after both are done.
        final String imageRaw = call.getString("imageBase64", "");
        executor.execute(
            () -> {
                Bitmap bmp = null;
                try {
                    bmp = decodePhoto(imageRaw);
                    if (bmp == null) {
                        rejectOnUi(call, "图片无效");
                        return;
                    }
                    // Passes rotation 0, so the image is read exactly as decoded.
                    InputImage img = InputImage.fromBitmap(bmp, 0);
                    String latinTxt = readOcr(latinClient(), img);
                    String zhTxt = readOcr(chineseClient(), img);
                    String merged = mergeOcr(latinTxt, zhTxt);
                    if (merged.isEmpty()) {
                        rejectOnUi(call, "没有认出文字");
                        return;
                    }
                    JSObject res = new JSObject();
                    res.put("text", merged);
                    res.put("engine", "mlkit-ocr");
                    resolveOnUi(call, res);
                } catch (Exception e) {
                    rejectOnUi(call, e.getMessage() != null ? e.getMessage() : "离线识图失败");
                } finally {
                    if (bmp != null) {
                        bmp.recycle();
                    }
                }
            }
        );
    }

    /**
     * Blocks on the recognizer. A failure or null text becomes an empty string, so one failing
     * recognizer does not fail the whole call.
     */
    private static String readOcr(TextRecognizer client, InputImage img) {
        try {
            Text t = Tasks.await(client.process(img));
            return t.getText() != null ? t.getText().trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Prefers one result when the other is empty, equal or contained in it, or when it is more
     * than twice as long. Latin "Hi" with Chinese "Hi 你好" returns the Chinese text. Latin of 30
     * chars against Chinese of 10 returns the Latin text, since 30 > 20. Otherwise both are
     * joined, Latin first.
     */
    private static String mergeOcr(String latin, String zh) {
        if (latin.isEmpty()) {
            return zh;
        }
        if (zh.isEmpty()) {
            return latin;
        }
        if (latin.equals(zh)) {
            return latin;
        }
        if (latin.contains(zh)) {
            return latin;
        }
        if (zh.contains(latin)) {
            return zh;
        }
        if (latin.length() > zh.length() * 2) {
            return latin;
        }
        if (zh.length() > latin.length() * 2) {
            return zh;
        }
        return latin + "\n" + zh;
    }

    /**
     * Returns the ML Kit code, or null for "use detection" or Serbian. "zh-Hant" and "cn" give
     * "zh", "nb-NO" gives "no", "iw" gives "he", "sr-Latn" gives null, and "pt_BR" falls through
     * to the library lookup with "pt".
     */
    private String normalizeLang(String raw) {
        if (raw == null) {
            return null;
        }
        String lang = raw.trim().toLowerCase(Locale.US);
        if (lang.isEmpty() || "auto".equals(lang) || "und".equals(lang)) {
            return null;
        }
        String base = lang.contains("-") ? lang.split("-")[0] : lang;
        base = base.contains("_") ? base.split("_")[0] : base;
        if ("zh".equals(base) || "cn".equals(base)) {
            return "zh";
        }
        // 挪威语归一成 no
        if ("nb".equals(base) || "nn".equals(base)) {
            return "no";
        }
        if ("iw".equals(base)) {
            return "he";
        }
        if ("sr".equals(base)) {
            // 塞语交给 Bergamot，不走 ML Kit
            return null;
        }
        return TranslateLanguage.fromLanguageTag(base);
    }

    /** 把磁盘上已有翻译包目录里的语言并入集合。 */
    private void mergeDownloadedTranslateLangsFromDisk(Set<String> langs) {
        if (langs == null) {
            return;
        }
        try {
            File modelsDir = new File(getContext().getNoBackupFilesDir(), "com.google.mlkit.translate.models");
            if (!modelsDir.isDirectory()) {
                return;
            }
            File[] entries = modelsDir.listFiles();
            if (entries == null) {
                return;
            }
            for (File e : entries) {
                if (e == null || !e.isDirectory()) {
                    continue;
                }
                String name = e.getName().toLowerCase(Locale.US);
                if ("temp".equals(name) || name.startsWith(".")) {
                    continue;
                }
                String[] parts = name.split("_");
                if (parts.length != 2) {
                    continue;
                }
                File[] kids = e.listFiles();
                if (kids == null || kids.length == 0) {
                    continue;
                }
                for (String raw : parts) {
                    if (raw == null || raw.isEmpty()) {
                        continue;
                    }
                    String lang = raw.toLowerCase(Locale.US);
                    if ("cn".equals(lang)) {
                        lang = "zh";
                    }
                    langs.add(lang);
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /** 把磁盘上已有翻译包目录里的语言补进列表（去重）。 */
    private void mergeTranslateLangsFromDisk(JSArray langs) {
        try {
            HashSet<String> seen = new HashSet<>();
            for (int i = 0; i < langs.length(); i++) {
                try {
                    seen.add(String.valueOf(langs.get(i)).toLowerCase(Locale.US));
                } catch (Throwable ignored) {}
            }
            File modelsDir = new File(getContext().getNoBackupFilesDir(), "com.google.mlkit.translate.models");
            if (!modelsDir.isDirectory()) {
                return;
            }
            File[] entries = modelsDir.listFiles();
            if (entries == null) {
                return;
            }
            for (File e : entries) {
                if (e == null || !e.isDirectory()) {
                    continue;
                }
                String name = e.getName().toLowerCase(Locale.US);
                if ("temp".equals(name) || name.startsWith(".")) {
                    continue;
                }
                String[] parts = name.split("_");
                if (parts.length != 2) {
                    continue;
                }
                File[] kids = e.listFiles();
                if (kids == null || kids.length == 0) {
                    continue;
                }
                for (String raw : parts) {
                    if (raw == null || raw.isEmpty()) {
                        continue;
                    }
                    String lang = "cn".equals(raw) ? "zh" : raw;
                    if (!seen.contains(lang)) {
                        langs.put(lang);
                        seen.add(lang);
                    }
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Closes every cached translator under the map's lock, then the detector and both recognizers,
     * nulling each. shutdownNow then interrupts a running job and drops queued ones without
     * running them.
     */
    @Override
    public void handleOnDestroy() {
        synchronized (translators) {
            for (Translator t : translators.values()) {
                try {
                    t.close();
                } catch (Exception ignore) {}
            }
            translators.clear();
        }
        if (languageIdentifier != null) {
            try {
                languageIdentifier.close();
            } catch (Exception ignore) {}
            languageIdentifier = null;
        }
        if (latinOcr != null) {
            try {
                latinOcr.close();
            } catch (Exception ignore) {}
            latinOcr = null;
        }
        if (chineseOcr != null) {
            try {
                chineseOcr.close();
            } catch (Exception ignore) {}
            chineseOcr = null;
        }
        executor.shutdownNow();
        super.handleOnDestroy();
    }

    /** 向 JS 推送下载进度：百分比 + 阶段。 */
    private void notifyDownloadProgress(int percent, String stage) {
        try {
            JSObject p = new JSObject();
            p.put("percent", percent);
            p.put("stage", stage);
            p.put("engine", "bergamot");
            notifyListeners("downloadProgress", p);
        } catch (Throwable ignored) {}
    }

    /**
     * Throttles progress. A repeat value below 99 is dropped, and once anything has been sent, so
     * is any change under 5 points. With a last value of 10, 13 is dropped and 15 is sent; 99 and
     * above always go out. Drops also cover decreases, since the difference is then negative.
     */
    private void onDownloadProgress(final int[] lastPct, final int percent, final String stage) {
        final String st = stage != null ? stage : "";
        if (percent == lastPct[0] && percent < 99) {
            return;
        }
        if (percent < 99 && lastPct[0] >= 0 && percent - lastPct[0] < 5) {
            return;
        }
        lastPct[0] = percent;
        main.post(new OfflineTaskRunnable(this, percent, st));
    }

    /** The form PluginResultCallback (downloadPair's Bergamot progress) calls. */
    static void onDownloadProgress(OfflineTranslatePlugin plugin, int[] lastPct, int percent, String stage) {
        plugin.onDownloadProgress(lastPct, percent, stage);
    }

    /** The form OfflineTaskRunnable calls on the main looper for a throttled progress event. */
    static void notifyDownloadProgress(OfflineTranslatePlugin plugin, int percent, String stage) {
        plugin.notifyDownloadProgress(percent, stage);
    }

    /** What resolveOnUi runs on the UI thread (PluginCallRunnable's default branch). */
    static void resolveCall(PluginCall call, JSObject obj) {
        call.resolve(obj);
    }

    /** What rejectOnUi runs on the UI thread (PluginStringRunnable's default branch). */
    static void rejectCall(PluginCall call, String msg) {
        call.reject(msg);
    }

    /**
     * A fixed 8% event sent after the zh→en pivot succeeds. It skips the throttle and leaves
     * lastPct unchanged.
     */
    private void notifyDownloadProgressEight() {
        try {
            JSObject p = new JSObject();
            p.put("percent", 8);
            p.put("stage", "download");
            p.put("engine", "bergamot");
            notifyListeners("downloadProgress", p);
        } catch (Throwable ignored) {}
    }

    /**
     * A fixed 2% event sent when the Bergamot download job starts, before any download. It also
     * skips the throttle.
     */
    private void notifyDownloadProgressTwo() {
        try {
            JSObject p = new JSObject();
            p.put("percent", 2);
            p.put("stage", "download");
            p.put("engine", "bergamot");
            notifyListeners("downloadProgress", p);
        } catch (Throwable ignored) {}
    }
}
