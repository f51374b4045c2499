/*
 * Drives the VaultAlbum and OnDeviceSpeech plugins through a started MainActivity's Capacitor
 * bridge under Robolectric. Calls are posted with AppTestSupport, and the tests check the JSON
 * data of the replies. The album tests register streams and providers on the shadow resolver and
 * package manager, and they answer the picker and the delete confirmation. They then check the
 * returned files, the inserted MediaStore rows and the share intents. The speech tests fire
 * recognizer callbacks on the shadow recognizer and advance the main looper. This lets them check
 * event streaming, restarts, stop time-outs and locale mapping.
 */
package cn.lorvaren.timeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import com.getcapacitor.Bridge;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** VaultAlbum and OnDeviceSpeech through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AlbumSpeechTest {

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * Posts the pick and drains the bridge so the plugin launches its picker. It checks the
     * picker's MIME type, then delivers the given result code and intent to it and awaits the
     * reply, returning its data object.
     */
    private static JSONObject pick(Bridge bridge, Activity activity, String kind, int resultCode, Intent result) throws Exception {
        String id = AppTestSupport.post(bridge, "VaultAlbum", "pick", json("{\"kind\":\"" + kind + "\"}"));
        AppTestSupport.drain(bridge);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(kind + "/*", started.intent.getType());
        shadowOf(activity).receiveResult(started.intent, resultCode, result);
        return AppTestSupport.await(bridge, id, 10000).getJSONObject("data");
    }

    @Test
    public void pickReturnsFilesAsBase64AndMarksTooBigOnes() throws Exception {
        MainActivity activity = AppTestSupport.startApp().get();
        Bridge bridge = activity.getBridge();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        Uri first = Uri.parse("content://docs.test/image/1");
        Uri second = Uri.parse("content://docs.test/image/2");
        // The first stream is the bytes 1, 2, 3, whose Base64 is "AQID". The second is the four
        // ASCII bytes of "scan", whose Base64 is "c2Nhbg==".
        resolver.registerInputStream(first, new java.io.ByteArrayInputStream(new byte[] {1, 2, 3}));
        resolver.registerInputStream(second, new java.io.ByteArrayInputStream("scan".getBytes("UTF-8")));
        // Both URIs travel in ClipData as a multi-select result; the expected files follow the
        // clip's item order.
        ClipData clip = ClipData.newRawUri("a", first);
        clip.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        picked.setClipData(clip);

        JSONObject data = pick(bridge, activity, "image", Activity.RESULT_OK, picked);
        assertFalse(data.getBoolean("cancelled"));
        JSONArray files = data.getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals(first.toString(), files.getJSONObject(0).getString("uri"));
        assertEquals("AQID", files.getJSONObject(0).getString("base64"));
        // The size is the byte count of the content, 4 for "scan".
        assertEquals(4, files.getJSONObject(1).getInt("size"));
        assertEquals("c2Nhbg==", files.getJSONObject(1).getString("base64"));

        // A video pick has one file in getData; 80 MiB + 1 byte is cut off as tooBig.
        Uri video = Uri.parse("content://docs.test/video/1");
        resolver.registerInputStream(video, new InputStream() {
            // 80 * 1024 * 1024 + 1 = 83,886,081 bytes, one more than 80 MiB, produced without
            // allocating a buffer of that size.
            long left = 80L * 1024 * 1024 + 1;

            @Override
            public int read() {
                // The single-byte read returns 0 until the count runs out, then -1 for end of
                // stream.
                return left-- > 0 ? 0 : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (left <= 0) return -1;
                // The bulk read reports n bytes without writing into b; the test depends only on
                // the count.
                int n = (int) Math.min(len, left);
                left -= n;
                return n;
            }
        });
        JSONObject big = pick(bridge, activity, "video", Activity.RESULT_OK, new Intent().setData(video)).getJSONArray("files").getJSONObject(0);
        assertTrue(big.getBoolean("tooBig"));
        // The reported size is the full stream length, 83,886,081, while the file carries no
        // base64 field.
        assertEquals(80 * 1024 * 1024 + 1, big.getInt("size"));
        assertFalse(big.has("base64"));

        // A cancelled picker with no result intent replies with cancelled=true.
        assertTrue(pick(bridge, activity, "image", Activity.RESULT_CANCELED, null).getBoolean("cancelled"));
    }

    @Test
    public void deleteSaveAndShare() throws Exception {
        MainActivity activity = AppTestSupport.startApp().get();
        Bridge bridge = activity.getBridge();
        // A file: URI is refused, and the reply has ok=false.
        JSONObject reply = AppTestSupport.call(bridge, "VaultAlbum", "deleteUri", json("{\"uri\":\"file:///sdcard/DCIM/a.jpg\"}"));
        assertFalse(reply.getJSONObject("data").getBoolean("ok"));

        // saveImage inserts a pending row into the system's images collection, writes the bytes, then clears IS_PENDING.
        Robolectric.buildContentProvider(AppTestSupport.SystemMedia.class).create(MediaStore.AUTHORITY);
        ContentResolver contentResolver = activity.getContentResolver();
        ShadowContentResolver resolver = shadowOf(contentResolver);
        // Row 1 under the external-primary images collection is the URI this test expects for the
        // first image inserted into the fresh provider.
        Uri row = Uri.parse(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1");
        // Four bytes that begin with the JPEG start-of-image marker FF D8. Their Base64 is reused
        // below for shareOut.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0x00};
        String b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP);
        reply = AppTestSupport.call(bridge, "VaultAlbum", "saveImage", json("{\"base64\":\"" + b64 + "\",\"name\":\"Résumé 1\"}"));
        assertTrue(reply.getJSONObject("data").getBoolean("ok"));
        assertEquals(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), resolver.getInsertStatements().get(0).getUri());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        // Each character of "Résumé 1" outside the kept set becomes "_": both é and the space do,
        // giving "R_sum__1". Then ".jpg" is appended.
        assertEquals("R_sum__1.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("DCIM/SampleScans", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The insert carries IS_PENDING=1. The query below shows it was set back to 0 after the
        // bytes were written.
        assertEquals(1, (int) values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        try (InputStream saved = contentResolver.openInputStream(row)) {
            assertTrue(Arrays.equals(jpeg, saved.readAllBytes()));
        }
        String[] pending = {MediaStore.MediaColumns.IS_PENDING};
        try (Cursor cursor = contentResolver.query(row, pending, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getInt(0));
        }

        // A media URI goes to the system's delete confirmation; the user's answer is the reply.
        String id = AppTestSupport.post(bridge, "VaultAlbum", "deleteUri", json("{\"uri\":\"" + row + "\"}"));
        AppTestSupport.drain(bridge);
        // The confirmation is answered yes. The reply then reports ok=true, and the query below
        // finds no row left.
        assertTrue(AppTestSupport.answerDelete(activity, true));
        assertTrue(AppTestSupport.await(bridge, id, 5000).getJSONObject("data").getBoolean("ok"));
        try (Cursor cursor = contentResolver.query(row, pending, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        // A media URI answered no at the confirmation replies with ok=false.
        id = AppTestSupport.post(bridge, "VaultAlbum", "deleteUri", json("{\"uri\":\"content://media/external/images/media/7\"}"));
        AppTestSupport.drain(bridge);
        assertTrue(AppTestSupport.answerDelete(activity, false));
        assertFalse(AppTestSupport.await(bridge, id, 5000).getJSONObject("data").getBoolean("ok"));

        // A document of the media documents provider (what the picker hands out) is deleted as a document, once.
        ProviderInfo documents = new ProviderInfo();
        // Registers a DocumentsProvider under the media documents authority, guarded by
        // MANAGE_DOCUMENTS and advertised with the provider-interface filter, so that
        // DocumentsContract calls for that authority reach MediaDocuments.
        documents.authority = "com.android.providers.media.documents";
        documents.packageName = activity.getPackageName();
        documents.name = MediaDocuments.class.getName();
        documents.exported = documents.grantUriPermissions = true;
        documents.readPermission = documents.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(MediaDocuments.class).create(documents);
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(documents);
        shadowOf(activity.getPackageManager()).addIntentFilterForProvider(new ComponentName(activity, MediaDocuments.class),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // The document ID in the URI is "image%3A12", which percent-decodes to "image:12", the
        // single entry in LEFT.
        String document = "{\"uri\":\"content://com.android.providers.media.documents/document/image%3A12\"}";
        assertTrue(AppTestSupport.call(bridge, "VaultAlbum", "deleteUri", json(document)).getJSONObject("data").getBoolean("ok"));
        assertFalse(MediaDocuments.LEFT.contains("image:12"));
        // A second delete of the same document replies with ok=false, because deleteDocument now
        // throws.
        assertFalse(AppTestSupport.call(bridge, "VaultAlbum", "deleteUri", json(document)).getJSONObject("data").getBoolean("ok"));

        // Sharing empty base64 replies with ok=false.
        reply = AppTestSupport.call(bridge, "VaultAlbum", "shareOut", json("{\"base64\":\"\",\"mime\":\"application/pdf\"}"));
        assertFalse(reply.getJSONObject("data").getBoolean("ok"));
        // The four JPEG bytes are shared as a PDF named "report". The chooser wraps a send intent
        // of that MIME type whose stream is a FileProvider URI.
        reply = AppTestSupport.call(bridge, "VaultAlbum", "shareOut", json("{\"base64\":\"" + b64 + "\",\"mime\":\"application/pdf\",\"name\":\"report\"}"));
        assertTrue(reply.getJSONObject("data").getBoolean("ok"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The name "report" gains ".pdf", and the file lands in the cache directory's scan folder
        // with the 4 decoded bytes.
        assertEquals("content://cn.lorvaren.timeweather.fileprovider/scan/report.pdf", shared.toString());
        assertEquals(4, new java.io.File(activity.getCacheDir(), "scan/report.pdf").length());

        // A share with a target set replies with missing=true in this test environment.
        reply = AppTestSupport.call(bridge, "VaultAlbum", "shareOut", json("{\"base64\":\"" + b64 + "\",\"target\":\"wechat\"}"));
        assertTrue(reply.getJSONObject("data").getBoolean("missing"));
    }

    /** The system's media documents provider, holding one document. */
    public static class MediaDocuments extends DocumentsProvider {
        /**
         * The document IDs still present. deleteDocument takes one out per call and fails once it
         * is gone.
         */
        static final Set<String> LEFT = new HashSet<>(Arrays.asList("image:12"));

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public void deleteDocument(String documentId) throws FileNotFoundException {
            // The FileNotFoundException on a repeated ID is what the second deleteUri in
            // deleteSaveAndShare sees as a failure.
            if (!LEFT.remove(documentId)) throw new FileNotFoundException(documentId);
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // The query methods return empty cursors that carry the requested columns.
            return new MatrixCursor(projection);
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            return new MatrixCursor(projection);
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String order) {
            return new MatrixCursor(projection);
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
            // Opening any document fails, since the test reads no document content.
            throw new FileNotFoundException(documentId);
        }
    }

    /**
     * Builds a results bundle in the shape the recognizer callbacks deliver, with the texts in
     * order under RESULTS_RECOGNITION.
     */
    private static Bundle heard(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    /**
     * Collects the status field of every reply sent to a listener, in order.
     */
    private static List<String> statuses(String listenerId) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject reply : AppTestSupport.replies(listenerId)) out.add(reply.getJSONObject("data").getString("status"));
        return out;
    }

    private static void advance(long ms) {
        // Runs the main-looper tasks due within ms, so delayed restarts and stop time-outs fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void speechStreamsPartialsRestartsAndStopReturnsTheLastText() throws Exception {
        // The shadow reports on-device recognition as available, so start replies with
        // onDevice=true.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        Bridge bridge = AppTestSupport.startApp().get().getBridge();
        String partials = AppTestSupport.post(bridge, "OnDeviceSpeech", "addListener", json("{\"eventName\":\"partialResults\"}"));
        String states = AppTestSupport.post(bridge, "OnDeviceSpeech", "addListener", json("{\"eventName\":\"listeningState\"}"));
        JSONObject data = AppTestSupport.call(bridge, "OnDeviceSpeech", "start", json("{\"language\":\"hr-HR\"}")).getJSONObject("data");
        assertTrue(data.getBoolean("ok"));
        assertTrue(data.getBoolean("onDevice"));

        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The requested language is passed on as the recognizer intent's EXTRA_LANGUAGE.
        assertEquals("hr-HR", recognizer.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnPartialResults(heard("dobar"));
        // A final result between restarts goes out as partials, and listening starts again 200 ms later.
        recognizer.triggerOnResults(heard("dobar dan", "dobra dan"));
        // After the 200 ms restart, the partials listener holds two events. The first is the
        // partial "dobar". The second is the final result with both alternatives in their order.
        advance(200);
        AppTestSupport.drain(bridge);
        List<JSONObject> events = AppTestSupport.replies(partials);
        assertEquals(2, events.size());
        assertEquals("[\"dobar dan\",\"dobra dan\"]", events.get(1).getJSONObject("data").getJSONArray("matches").toString());
        // Only one "started" status is recorded, so the restart adds none.
        assertEquals(Arrays.asList("started"), statuses(states));

        // Listening again, so the stop waits for the recognizer, then falls back to the last text after 2.5 s.
        String stop = AppTestSupport.post(bridge, "OnDeviceSpeech", "stop", null);
        AppTestSupport.drain(bridge);
        // Right after draining there is no reply, because the stop is waiting for the recognizer.
        assertTrue(AppTestSupport.replies(stop).isEmpty());
        advance(2500);
        data = AppTestSupport.await(bridge, stop, 5000).getJSONObject("data");
        // After 2500 ms with no callback, the reply falls back to the first alternative, used both
        // as partial and as the only match, and the recognizer is destroyed.
        assertEquals("dobar dan", data.getString("partial"));
        assertEquals("[\"dobar dan\"]", data.getJSONArray("matches").toString());
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void stopWithoutStartErrorsWhileStoppingAndAStartBeforeTheStopIsAnswered() throws Exception {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        Bridge bridge = AppTestSupport.startApp().get().getBridge();
        // A stop with no session replies at once with empty matches and an empty partial.
        JSONObject data = AppTestSupport.call(bridge, "OnDeviceSpeech", "stop", null).getJSONObject("data");
        assertEquals(0, data.getJSONArray("matches").length());
        assertEquals("", data.getString("partial"));

        AppTestSupport.call(bridge, "OnDeviceSpeech", "start", null);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnPartialResults(heard("zdravo"));
        String stop = AppTestSupport.post(bridge, "OnDeviceSpeech", "stop", null);
        AppTestSupport.drain(bridge);
        // An error while a stop waits answers it with the error name "network_timeout" and the
        // last partial, "zdravo", but no matches.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK_TIMEOUT);
        data = AppTestSupport.await(bridge, stop, 5000).getJSONObject("data");
        assertEquals("network_timeout", data.getString("error"));
        assertEquals("zdravo", data.getString("partial"));
        assertEquals(0, data.getJSONArray("matches").length());

        // A start while a stop waits answers that stop with its session's text; the stop's timer leaves the new session be.
        AppTestSupport.call(bridge, "OnDeviceSpeech", "start", null);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(heard("laku noc"));
        stop = AppTestSupport.post(bridge, "OnDeviceSpeech", "stop", null);
        AppTestSupport.call(bridge, "OnDeviceSpeech", "start", null);
        // The second start answers the waiting stop with the text of the session that stop
        // belonged to.
        assertEquals("laku noc", AppTestSupport.await(bridge, stop, 5000).getJSONObject("data").getString("partial"));
        // The old stop's 2500 ms timer fires, yet the newest recognizer stays alive.
        advance(2500);
        assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    @Test
    public void isAvailableMapsSouthSlavicLocales() throws Exception {
        Bridge bridge = AppTestSupport.startApp().get().getBridge();
        // Each row holds the requested tag, the expected localeId and the expected approximate
        // flag. sr-Latn and bs map to hr-HR, and sr-Cyrl maps to sr-RS, all approximate; hr maps
        // to hr-HR exactly.
        String[][] cases = {{"sr-Latn", "hr-HR", "true"}, {"sr-Cyrl", "sr-RS", "true"}, {"bs", "hr-HR", "true"}, {"hr", "hr-HR", "false"}};
        for (String[] c : cases) {
            JSONObject data = AppTestSupport.call(bridge, "OnDeviceSpeech", "isAvailable", json("{\"language\":\"" + c[0] + "\"}")).getJSONObject("data");
            // The tag is passed as the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], data.getString("localeId"));
            assertEquals(c[0], Boolean.parseBoolean(c[2]), data.getBoolean("approximate"));
        }
    }
}
