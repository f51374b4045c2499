package cn.lorvaren.timeweather;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import com.getcapacitor.Bridge;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The page's OfflineAsr calls through the bridge, with packs the test zips, encrypts as RYT1 (JDK AES/GCM)
 * and serves on 127.0.0.1. The Vosk and sherpa stand-ins (stubs/) hear one word per tone: id = pitch / 100 Hz.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineAsrPluginTest {
    /**
     * Word ids for the Vosk pack: a 300 Hz tone gives id 3, hello, and a 400 Hz tone gives id 4,
     * world.
     */
    private static final String WORDS = "<eps> 0\n!SIL 1\nhello 3\nworld 4\n";
    /**
     * JUnit makes a new instance per test, so each test gets a fresh random AES key from setUp;
     * install() always encrypts with it.
     */
    private final byte[] key = new byte[32];
    /**
     * Maps request path to body. install() adds its pack here after the server has started, so the
     * server is expected to look paths up at request time.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private Bridge bridge;

    @Before
    public void setUp() {
        new SecureRandom().nextBytes(key);
        server = AppTestSupport.serve(files);
        bridge = AppTestSupport.startApp().get().getBridge();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clears the microphone source set by the live test so it does not carry over into other
        // tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void installedPackIsListedAndRecognizesAClip() throws Exception {
        // Registered before installing so every progress event of the install is collected under
        // this callback id.
        String progress = AppTestSupport.post(bridge, "OfflineAsr", "addListener", new JSONObject().put("eventName", "installProgress"));
        JSONObject installed = install("cn", voskZip(), key);
        assertTrue(installed.toString(), installed.getBoolean("success"));

        JSONObject status = call("packStatus", new JSONObject().put("packId", "cn")).getJSONObject("data");
        assertTrue(status.getBoolean("installed"));
        assertEquals("cn", status.getJSONArray("packs").getJSONObject(0).getString("packId"));
        assertEquals("vosk", status.getJSONArray("packs").getJSONObject(0).getString("engine"));
        String stages = AppTestSupport.replies(progress).toString();
        // The stage reported as done at 100 percent is decrypt.
        assertTrue(stages, stages.contains("\"stage\":\"decrypt\",\"percent\":100,\"done\":true"));

        JSONObject clip = call("recognizeClip", new JSONObject().put("packId", "cn").put("pcm", b64(speech(300, 400))));
        assertEquals(clip.toString(), "hello world", clip.getJSONObject("data").getString("text"));
    }

    @Test
    public void wrongKeyMissingKeyAndMissingPackLeaveNothingInstalled() throws Exception {
        byte[] otherKey = new byte[32];
        new SecureRandom().nextBytes(otherKey);
        // install() encrypts with key but sends otherKey, so decryption fails.
        assertFalse(install("cn", voskZip(), otherKey).getBoolean("success"));
        JSONObject noKey = call("installPack", new JSONObject().put("packId", "cn").put("url", url("/cn.ryt")));
        assertFalse(noKey.getBoolean("success"));
        JSONObject missing = call("installPack", new JSONObject().put("packId", "en").put("key", b64(key)).put("url", url("/none.ryt")));
        // Nothing is served at /none.ryt, so the server answers 404 and the plugin reports that
        // status.
        assertEquals("下载失败 HTTP 404", missing.getJSONObject("error").getString("message"));

        JSONObject status = call("packStatus", new JSONObject().put("packId", "cn")).getJSONObject("data");
        assertFalse(status.getBoolean("installed"));
        assertEquals(0, status.getJSONArray("packs").length());
        File tmp = new File(RuntimeEnvironment.getApplication().getFilesDir(), "asr-tmp");
        // No half-installed files remain in the temporary folder after the three failures; a
        // folder that was never made counts as empty.
        assertEquals(0, tmp.list() == null ? 0 : tmp.list().length);
        JSONObject clip = call("recognizeClip", new JSONObject().put("packId", "cn").put("pcm", b64(speech(300))));
        assertEquals("离线听写包未安装", clip.getJSONObject("error").getString("message"));
    }

    @Test
    public void liveDictationFromTheMicrophone() throws Exception {
        assertTrue(install("cn", voskZip(), key).getBoolean("success"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With no session running, stopListening answers with empty text rather than an error.
        assertEquals("", call("stopListening", new JSONObject()).getJSONObject("data").getString("text"));
        // "hello" and a pause, then "world" still being said when stopListening comes.
        ByteBuffer said = ByteBuffer.wrap(speech(300)).order(ByteOrder.LITTLE_ENDIAN);
        // said holds speech(300): 11200 samples, 22400 bytes, read once. saying holds speech(400)
        // but is rewound at byte 9600, which is sample 4800 and the end of its tone. After hello,
        // the 400 Hz tone therefore repeats with no pause and the word never ends.
        ByteBuffer saying = ByteBuffer.wrap(speech(400)).order(ByteOrder.LITTLE_ENDIAN);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    if (saying.position() == 9600) saying.rewind();
                    data[offset + i] = said.remaining() >= 2 ? said.getShort() : saying.getShort();
                }
                try {
                    // Slows each read so audio arrives over time rather than all at once.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        String finals = AppTestSupport.post(bridge, "OfflineAsr", "addListener", new JSONObject().put("eventName", "finalResult"));
        assertTrue(call("startListening", new JSONObject().put("packId", "cn")).getBoolean("success"));
        // Polls for up to 10 seconds, idling the main looper each time so events posted there
        // reach the listener.
        for (long end = System.currentTimeMillis() + 10000; AppTestSupport.replies(finals).isEmpty() && System.currentTimeMillis() < end; ) {
            AppTestSupport.idle();
            Thread.sleep(20);
        }
        // The pause after hello closes the first utterance, so the first final result is hello
        // alone.
        assertEquals("hello", AppTestSupport.replies(finals).get(0).getJSONObject("data").getString("text"));
        Thread.sleep(200);
        // The 200 ms wait lets some world audio arrive. stopListening then returns it joined to
        // the earlier hello, even though the tone never fell silent.
        assertEquals("hello world", call("stopListening", new JSONObject()).getJSONObject("data").getString("text"));
    }

    @Test
    public void multilingualPackRecognizesWithWhisperOnceNativeLibrariesAreLoaded() throws Exception {
        StringBuilder tokens = new StringBuilder();
        tokens.append(b64(" hello".getBytes(UTF_8))).append(" 3\n").append(b64(" world".getBytes(UTF_8))).append(" 4\n");
        // Fills the token list with base64 tokens t100, t101 and onward until it passes 10,000
        // characters; only ids 3 and 4 are words the clip contains.
        for (int id = 100; tokens.length() <= 10_000; id++) tokens.append(b64(("t" + id).getBytes(UTF_8))).append(' ').append(id).append('\n');
        Map<String, byte[]> model = new LinkedHashMap<>();
        model.put("small-encoder.int8.onnx", new byte[1_000_001]);
        model.put("small-decoder.int8.onnx", new byte[1_000_001]);
        model.put("small-tokens.txt", tokens.toString().getBytes(UTF_8));
        assertTrue(install("multi", zip(model), key).getBoolean("success"));
        JSONObject clip = new JSONObject().put("packId", "multi").put("pcm", b64(speech(300, 400)));
        // Before the native libraries are loaded, the installed model alone is not enough and the
        // call fails with this message.
        assertEquals("请先下载多语听写包（含原生引擎）", call("recognizeClip", clip).getJSONObject("error").getString("message"));

        // sherpa's libraries are not served: a real shared object of the running JDK (no JNI entry point,
        // only libc) stands in under each name, so System.load really maps them. The padding makes the
        // zip as big as the loader wants a real one to be.
        byte[] so = Files.readAllBytes(Paths.get(System.getProperty("java.home"), "lib", "libjaas.so"));
        Map<String, byte[]> libs = new LinkedHashMap<>();
        for (String name : new String[] {"libonnxruntime.so", "libsherpa-onnx-c-api.so", "libsherpa-onnx-cxx-api.so", "libsherpa-onnx-jni.so"}) {
            libs.put("jni/" + name, so);
        }
        byte[] padding = new byte[1_000_000];
        new SecureRandom().nextBytes(padding);
        libs.put("PADDING.bin", padding);
        files.put("/native/" + SherpaNativeLoader.zipName(), zip(libs));
        JSONObject loaded = call("loadPack", new JSONObject().put("packId", "multi")
                .put("nativeBaseUrls", new JSONArray().put(url("/missing")).put(url("/native"))));
        assertEquals(loaded.toString(), "whisper", loaded.getJSONObject("data").getString("engine"));

        JSONObject text = call("recognizeClip", clip);
        assertEquals(text.toString(), "hello world", text.getJSONObject("data").getString("text"));
    }

    private JSONObject call(String method, JSONObject options) {
        return AppTestSupport.call(bridge, "OfflineAsr", method, options);
    }

    private JSONObject install(String packId, byte[] zip, byte[] withKey) throws Exception {
        // Always encrypted with the test key, whatever withKey is, so a different withKey acts as
        // a wrong key.
        files.put("/" + packId + ".ryt", AppTestSupport.ryt1(packId, zip, key));
        JSONObject options = new JSONObject().put("packId", packId).put("key", b64(withKey))
                .put("urls", new JSONArray().put(url("/gone/" + packId + ".ryt")).put(url("/" + packId + ".ryt")));
        return call("installPack", options);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** A Vosk-style model folder inside one top folder, as Vosk's zips come. */
    private static byte[] voskZip() throws Exception {
        Map<String, byte[]> model = new LinkedHashMap<>();
        model.put("vosk-model-test/am/final.mdl", new byte[] {1, 2, 3});
        model.put("vosk-model-test/graph/words.txt", WORDS.getBytes(UTF_8));
        return zip(model);
    }

    /**
     * Writes entries in the map's iteration order, which the LinkedHashMap callers keep as
     * insertion order.
     */
    private static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** 16 kHz PCM16LE: per pitch 300 ms of tone, then 400 ms of quiet. */
    private static byte[] speech(int... pitches) {
        // 11200 samples per pitch is 700 ms at 16 kHz, at two bytes each; speech(300, 400) is
        // 44800 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(pitches.length * 11200 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int hz : pitches) {
            for (int i = 0; i < 11200; i++) {
                // For 400 Hz the sine repeats every 16000 / 400 = 40 samples.
                pcm.putShort(i < 4800 ? (short) (12000 * Math.sin(2 * Math.PI * hz * i / 16000.0)) : 0);
            }
        }
        return pcm.array();
    }
}
