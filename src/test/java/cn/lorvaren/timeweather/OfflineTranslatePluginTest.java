/*
 * Exercises the OfflineTranslate bridge plugin: downloading the Serbian Bergamot pair from a local
 * HTTP server, the failure cases of that download, text translation, image text recognition, and
 * RYT1 decryption by RytPackCrypto. Packs are zips built by pack() and encrypted with
 * AppTestSupport.ryt1. startWithServer serves them and points the timeweather.cdn system property
 * at the server root before starting the app, and stop clears that property after each test. The
 * two 25 MB packs are built once and cached in static fields so the tests that need them share one
 * copy. Downloads go through post and await rather than call.
 */
package cn.lorvaren.timeweather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.getcapacitor.Bridge;
import com.sun.net.httpserver.HttpServer;
import io.airlift.compress.zstd.ZstdOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OfflineTranslate through the bridge; Bergamot packs come from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTranslatePluginTest {
    /**
     * Seeded bytes, so the key and the model are the same on every run.
     */
    private static final byte[] KEY = bytes(32, 7);
    /**
     * Model contents; each pack carries them zstd-compressed, and the installed file is compared
     * against this.
     */
    private static final byte[] MODEL = bytes(1_100_000, 3);
    /**
     * Built lazily by enSr() and srEn(). The truncating handler in the failure test reads enSr
     * directly.
     */
    private static byte[] enSr;
    private static byte[] srEn;
    private HttpServer server;

    @After
    public void stop() {
        System.clearProperty("timeweather.cdn");
        // The server is null when a test failed before startWithServer.
        if (server != null) server.stop(0);
    }

    @Test
    public void downloadPairInstallsBothBergamotPacksThenDeleteBergamotEmptiesIt() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        files.put("/offline-ryt/bergamot_en_sr.rytpack", enSr());
        files.put("/offline-ryt/bergamot_sr_en.rytpack", srEn());
        Bridge bridge = startWithServer(files, "/offline-ryt/");
        String events = AppTestSupport.post(bridge, "OfflineTranslate", "addListener", new JSONObject().put("eventName", "downloadProgress"));

        // Both directions use the key the packs were encrypted with.
        JSONObject reply = downloadSerbian(bridge, key(KEY), key(KEY));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertEquals("bergamot", reply.getJSONObject("data").getString("engine"));
        List<JSONObject> progress = AppTestSupport.replies(events);
        Set<String> stages = new HashSet<>();
        for (JSONObject e : progress) stages.add(e.getJSONObject("data").getString("stage"));
        assertTrue(stages.toString(), stages.containsAll(Arrays.asList("download", "decrypt", "unzip", "done")));
        // The last progress event reports 100 percent.
        assertEquals(100, progress.get(progress.size() - 1).getJSONObject("data").getInt("percent"));

        assertTrue(call(bridge, "bergamotStatus", new JSONObject()).getJSONObject("data").getBoolean("ready"));
        JSONObject paths = call(bridge, "bergamotModelPaths", new JSONObject()).getJSONObject("data");
        for (String pair : new String[] {"ensr", "sren"}) {
            for (String kind : new String[] {"model", "vocab", "lex"}) {
                assertTrue(pair + " " + kind, new File(paths.getJSONObject(pair).getString(kind)).isFile());
            }
            // The model came zstd-compressed inside a folder of the zip: expanded and flattened.
            assertArrayEquals(MODEL, Files.readAllBytes(new File(paths.getJSONObject(pair).getString("model")).toPath()));
        }

        assertTrue(call(bridge, "deleteBergamot", new JSONObject()).getBoolean("success"));
        assertFalse(call(bridge, "bergamotStatus", new JSONObject()).getJSONObject("data").getBoolean("ready"));
        // After deletion the paths call fails outright.
        assertFalse(call(bridge, "bergamotModelPaths", new JSONObject()).getBoolean("success"));
    }

    @Test
    public void wrongKeySmallPackAndTruncatedDownloadEachFailWithNoReadyPair() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        // Same file name as the real pack but with no padding, so it is far smaller.
        files.put("/small/bergamot_en_sr.rytpack", pack("en", 0, KEY));
        files.put("/full/bergamot_en_sr.rytpack", enSr());
        Bridge bridge = startWithServer(files, "/small/");
        server.createContext("/cut/", exchange -> {
            // Declares the full length of the real pack but sends only its first 24,600,000 bytes
            // before closing, so the download ends short.
            exchange.sendResponseHeaders(200, enSr.length);
            exchange.getResponseBody().write(enSr, 0, 24_600_000);
            exchange.close();
        });
        // Each case is a root and an en→sr key: a small pack with the right key, the full pack
        // with a wrong key, and the cut download with the right key.
        String[][] cases = {{"/small/", key(KEY)}, {"/full/", key(bytes(32, 9))}, {"/cut/", key(KEY)}};
        for (String[] c : cases) {
            // The CDN root changes per case on the same running app, so the plugin must read the
            // property again for each download.
            System.setProperty("timeweather.cdn", "http://127.0.0.1:" + server.getAddress().getPort() + c[0]);
            JSONObject reply = downloadSerbian(bridge, c[1], key(KEY));
            assertFalse(c[0] + reply, reply.getBoolean("success"));
            JSONObject status = call(bridge, "bergamotStatus", new JSONObject()).getJSONObject("data");
            // Neither direction may be left ready after any of the failures.
            assertFalse(c[0], status.getBoolean("enSr") || status.getBoolean("srEn"));
        }
    }

    @Test
    public void translateRefusesBlankAndSerbianAndTranslatesZhEnWithTheMlKitPairUntilDeleted() throws Exception {
        Bridge bridge = startWithServer(new HashMap<>(), "/none/");
        JSONObject blank = call(bridge, "translate", new JSONObject().put("text", "  "));
        assertEquals("empty text", blank.getJSONObject("error").getString("message"));
        JSONObject serbian = call(bridge, "translate", new JSONObject().put("text", "hello").put("targetLang", "sr-Latn"));
        // Serbian needs the Bergamot pack and none is installed here, so translation is refused.
        assertEquals("请先下载塞语离线翻译包（中↔塞）", serbian.getJSONObject("error").getString("message"));

        JSONObject pair = call(bridge, "downloadPair", new JSONObject().put("sourceLang", "zh-CN").put("targetLang", "en"));
        // The zh-CN/en pair is reported as listed without this server serving anything.
        assertTrue(pair.toString(), pair.getJSONObject("data").getBoolean("listed"));
        JSONObject zhEn = new JSONObject().put("text", "你好，世界").put("sourceLang", "zh-CN").put("targetLang", "en");
        // The full-width comma of the input passes through unchanged.
        assertEquals("hello，world", call(bridge, "translate", zhEn).getJSONObject("data").getString("text"));
        assertTrue(call(bridge, "deleteModel", new JSONObject().put("lang", "zh")).getBoolean("success"));
        // Deleting Chinese breaks the zh-CN/en pair, so translation then reports missing models.
        assertEquals("models not downloaded", call(bridge, "translate", zhEn).getJSONObject("error").getString("message"));

        JSONObject image = call(bridge, "recognize", new JSONObject().put("imageBase64", "data:image/png;base64,AAAA"));
        // AAAA is valid base64 for three zero bytes but is not an image.
        assertEquals("图片无效", image.getJSONObject("error").getString("message"));
        // An "H" of the text recognizer stand-in's 5x7 font, 3 pixels a cell, as a PNG data URL.
        Bitmap photo = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        // Walks 35 font cells (5 columns by 7 rows) of 9 pixels each: c is the column, r the row,
        // and cell % 3, cell % 9 / 3 give the pixel inside the cell. Cells in column 0, column 4
        // or row 3 are black, drawing an H. For cell 50: c = 5 % 5 = 0, r = 1, and the pixel is
        // (2, 1), so x = 12 and y = 9.
        for (int cell = 0; cell < 35 * 9; cell++) {
            int c = cell / 9 % 5;
            int r = cell / 45;
            if (c == 0 || c == 4 || r == 3) photo.setPixel(10 + c * 3 + cell % 3, 5 + r * 3 + cell % 9 / 3, Color.BLACK);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        String dataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        assertEquals("H", call(bridge, "recognize", new JSONObject().put("imageBase64", dataUrl)).getJSONObject("data").getString("text"));
    }

    @Test
    public void rytPackCryptoOpensAJdkEncryptedPackAndRejectsAChangedByte() throws Exception {
        byte[] plain = "RYT1 known vector, JDK-encrypted".getBytes(StandardCharsets.UTF_8);
        byte[] ryt = AppTestSupport.ryt1("vec", plain, KEY);
        File f = File.createTempFile("vector", ".rytpack");
        Files.write(f.toPath(), ryt);
        // The file is a JDK-encrypted RYT1 pack, so this checks the app's decryption against JDK
        // AES/GCM.
        RytPackCrypto.Opened opened = RytPackCrypto.decryptFile(f, KEY);
        assertArrayEquals(plain, opened.plain);
        assertEquals("vec", opened.packId);
        // Flips one bit near the end; GCM authentication must reject the whole file with this
        // message.
        ryt[ryt.length - 20] ^= 1;
        Files.write(f.toPath(), ryt);
        try {
            RytPackCrypto.decryptFile(f, KEY);
            fail("changed byte accepted");
        } catch (Exception expected) {
            assertEquals("GCM tag mismatch", expected.getMessage());
        }
    }

    private Bridge startWithServer(Map<String, byte[]> files, String root) {
        server = AppTestSupport.serve(files);
        // Set before startApp so the plugin finds the server root from its first call.
        System.setProperty("timeweather.cdn", "http://127.0.0.1:" + server.getAddress().getPort() + root);
        return AppTestSupport.startApp().get().getBridge();
    }

    private static JSONObject call(Bridge bridge, String method, JSONObject options) {
        return AppTestSupport.call(bridge, "OfflineTranslate", method, options);
    }

    private static JSONObject downloadSerbian(Bridge bridge, String enSrKey, String srEnKey) throws Exception {
        JSONObject options = new JSONObject().put("sourceLang", "zh").put("targetLang", "sr")
            .put("packKeyEnSrBase64", enSrKey).put("packKeySrEnBase64", srEnKey);
        // Posts the download, then waits up to 120,000 ms for its reply, since the 25 MB packs
        // take long.
        return AppTestSupport.await(bridge, AppTestSupport.post(bridge, "OfflineTranslate", "downloadPair", options), 120000);
    }

    private static synchronized byte[] enSr() throws Exception {
        // Built on first use and kept for the rest of the run; synchronized so the pack is never
        // built twice at once.
        return enSr != null ? enSr : (enSr = pack("en", 25_000_000, KEY));
    }

    private static synchronized byte[] srEn() throws Exception {
        return srEn != null ? srEn : (srEn = pack("sr", 25_000_000, KEY));
    }

    /** A zip with the pair's three files in a folder (model zstd-compressed) and a stored pad, as RYT1. */
    private static byte[] pack(String from, int pad, byte[] key) throws Exception {
        // Pair name used in file names: ensr for en, sren for anything else.
        String p = "en".equals(from) ? "ensr" : "sren";
        ByteArrayOutputStream zst = new ByteArrayOutputStream();
        try (ZstdOutputStream z = new ZstdOutputStream(zst)) {
            z.write(MODEL);
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("pack/model." + p + ".intgemm.alphas.bin.zst"));
            z.write(zst.toByteArray());
            z.putNextEntry(new ZipEntry("pack/vocab." + p + ".spm"));
            z.write(bytes(12_000, 1));
            z.putNextEntry(new ZipEntry("pack/lex.50.50." + p + ".s2t.bin"));
            z.write(bytes(12_000, 2));
            byte[] padding = new byte[pad];
            CRC32 crc = new CRC32();
            crc.update(padding);
            ZipEntry e = new ZipEntry("pad.bin");
            // Stored, not deflated, so the zero pad keeps its full size in the zip.
            // ZipOutputStream requires size, compressed size and CRC to be set before a stored
            // entry is written.
            e.setMethod(ZipEntry.STORED);
            e.setSize(pad);
            e.setCompressedSize(pad);
            e.setCrc(crc.getValue());
            z.putNextEntry(e);
            z.write(padding);
        }
        // The pack id is bergamot-en or bergamot-sr.
        return AppTestSupport.ryt1("bergamot-" + from, zip.toByteArray(), key);
    }

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // java.util.Random with a fixed seed gives the same bytes on every run.
        new java.util.Random(seed).nextBytes(b);
        return b;
    }

    private static String key(byte[] k) {
        return Base64.getEncoder().encodeToString(k);
    }
}
