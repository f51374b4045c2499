package cn.lorvaren.timeweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.SpeechRecognizer;
import android.view.View;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The launcher (not a test; left out of the default test run): starts the app as Android's launcher would,
 * with Robolectric as the host, then runs the lines of the script given by -Dscript=FILE:
 * a JSON object {"pluginId","methodName","options"} is posted to the bridge as the page posts it,
 * {@code click NAME}, {@code shot FILE.png}, {@code wait MS}, {@code page NAME.method} (a no-argument method of
 * an object the app exposes to the page, such as RytPrivacy.withdraw), {@code grant PERMISSION} (the user allows it,
 * answering the app's request when one is open), and the parts a device and other apps play: {@code mic FILE},
 * {@code speak TEXT}, {@code pick FILE...}, {@code installer success|failure}, {@code confirm allow|deny}; lines starting
 * with # are comments.
 * Replies and plugin events are printed as one line of raw JSON each; a call held by a permission dialog or a
 * screen the app opened returns to the script at once, and its reply is printed when it comes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
    private Activity current;
    private int printed;
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) throw new IllegalArgumentException("give the script file: -Dscript=FILE");
        AppTestSupport.fakeSystemWebView();
        Robolectric.buildContentProvider(PickedFiles.class).create(PickedFiles.AUTHORITY);
        Robolectric.buildContentProvider(AppTestSupport.SystemMedia.class).create(MediaStore.AUTHORITY);
        current = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        follow();
        for (String raw : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.startsWith("{")) {
                callPlugin(new JSONObject(line));
            } else if (line.startsWith("click ")) {
                click(line.substring(6).trim());
            } else if (line.startsWith("shot ")) {
                shot(line.substring(5).trim());
            } else if (line.startsWith("grant ")) {
                grant(line.substring(6).trim());
            } else if (line.startsWith("page ")) {
                page(line.substring(5).trim());
            } else if (line.startsWith("wait ")) {
                waitFor(Long.parseLong(line.substring(5).trim()));
            } else if (line.startsWith("mic ")) {
                mic(line.substring(4).trim());
            } else if (line.startsWith("speak ")) {
                speak(line.substring(6).trim());
            } else if (line.startsWith("pick ")) {
                pick(line.substring(5).trim().split("\\s+"));
            } else if (line.startsWith("installer ")) {
                installer(line.substring(10).trim());
            } else if (line.startsWith("confirm ")) {
                if (!AppTestSupport.answerDelete(current, "allow".equals(line.substring(8).trim()))) {
                    System.out.println("no delete confirmation open");
                }
            } else {
                System.out.println("unknown line: " + line);
            }
            follow();
            if (bridge() != null) AppTestSupport.drain(bridge());
            printNew();
        }
    }

    private Bridge bridge() {
        return current instanceof BridgeActivity ? ((BridgeActivity) current).getBridge() : null;
    }

    private Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return intent;
    }

    private void callPlugin(JSONObject message) {
        Bridge bridge = bridge();
        if (bridge == null) {
            System.out.println("no bridge on this screen (" + current.getClass().getSimpleName() + ")");
            return;
        }
        ShadowActivity screen = shadowOf(current);
        Object permissionBefore = screen.getLastRequestedPermission();
        Object openedBefore = screen.peekNextStartedActivityForResult();
        String id = AppTestSupport.post(bridge, message.optString("pluginId"), message.optString("methodName"),
                message.optJSONObject("options"));
        if ("addListener".equals(message.optString("methodName"))) {
            AppTestSupport.drain(bridge); // kept open: the events come back under its id, no reply of its own
            return;
        }
        long deadline = System.currentTimeMillis() + Long.getLong("replyTimeoutMs", 60000);
        while (AppTestSupport.replies(id).isEmpty()) {
            AppTestSupport.drain(bridge);
            if (screen.getLastRequestedPermission() != permissionBefore) {
                System.out.println("waiting: the app asks for a permission (answer with grant)");
                return;
            } else if (screen.peekNextStartedActivityForResult() != openedBefore) {
                System.out.println("waiting: the app opened " + screen.peekNextStartedActivityForResult().intent.toUri(0));
                return;
            } else if (System.currentTimeMillis() > deadline) {
                System.out.println("no reply yet for callback " + id);
                return;
            }
            waitFor(20); // the app's clock runs while the page waits, as on a device
        }
    }

    /** The device's microphone: FILE (16 kHz mono PCM16LE) to whatever records next, then silence. */
    private void mic(String file) throws Exception {
        ByteBuffer sound = ByteBuffer.wrap(Files.readAllBytes(new File(file).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = sound.remaining() >= 2 ? sound.getShort() : 0;
                return size;
            }
        });
    }

    /** The speech service hears TEXT on the app's open recognizer: partial results word by word, then the final one. */
    private void speak(String text) {
        SpeechRecognizer open = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (open == null || shadowOf(open).isDestroyed()) {
            System.out.println("no speech recognizer open");
            return;
        }
        String heard = "";
        for (String word : text.split("\\s+")) {
            heard = heard.isEmpty() ? word : heard + " " + word;
            shadowOf(open).triggerOnPartialResults(results(heard));
        }
        shadowOf(open).triggerOnResults(results(heard));
        AppTestSupport.idle();
    }

    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }

    /** The user picks FILES in the picker the app opened: content URIs whose bytes and names are the files'. */
    private void pick(String[] files) {
        ShadowActivity.IntentForResult request = shadowOf(current).peekNextStartedActivityForResult();
        if (request == null || !Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction())) {
            System.out.println("no picker open");
            return;
        }
        shadowOf(current).getNextStartedActivityForResult();
        ClipData clip = null;
        for (String file : files) {
            Uri uri = new Uri.Builder().scheme("content").authority(PickedFiles.AUTHORITY).path(new File(file).getAbsolutePath()).build();
            if (clip == null) clip = ClipData.newRawUri(file, uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        Intent picked = new Intent().setData(clip.getItemAt(0).getUri()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        picked.setClipData(clip);
        shadowOf(current).receiveResult(request.intent, Activity.RESULT_OK, picked);
    }

    /** The system installer's verdict on the last committed session, sent as Android sends it. */
    private void installer(String verdict) throws Exception {
        int last = current.getPackageManager().getPackageInstaller().getAllSessions().stream()
                .mapToInt(PackageInstaller.SessionInfo::getSessionId).max().orElse(-1);
        if (last < 0 || !AppTestSupport.installerVerdict(current, last, "success".equals(verdict))) {
            System.out.println("no committed install session");
        }
    }

    /** The documents the picker hands out: content://AUTHORITY/PATH is the file at PATH on this machine. */
    public static class PickedFiles extends ContentProvider {
        static final String AUTHORITY = "host.picker.documents";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return URLConnection.guessContentTypeFromName(uri.getPath());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The user's "Allow": grants the permission and answers the app's open request for it. */
    private void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        if (request != null && request != answered && Arrays.asList(request.requestedPermissions).contains(permission)) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = current.checkSelfPermission(request.requestedPermissions[i]);
            }
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        AppTestSupport.idle();
    }

    /** What the page's script does with window.NAME.method(): the object MainActivity added to the WebView. */
    private void page(String target) throws Exception {
        String[] parts = target.split("\\.", 2);
        Object exposed = bridge() != null ? shadowOf(bridge().getWebView()).getJavascriptInterface(parts[0]) : null;
        if (exposed == null || parts.length < 2) {
            System.out.println("no page object '" + target + "' on " + current.getClass().getSimpleName());
            return;
        }
        System.out.println(target + "() -> " + exposed.getClass().getMethod(parts[1]).invoke(exposed));
        AppTestSupport.idle();
    }

    private void click(String idName) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        View view = id == 0 ? null : current.findViewById(id);
        if (view == null) {
            System.out.println("no view '" + idName + "' on " + current.getClass().getSimpleName());
            return;
        }
        view.performClick();
        AppTestSupport.idle();
    }

    private void shot(String file) throws Exception {
        AppTestSupport.idle();
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + new File(file).getAbsolutePath());
    }

    private void waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** When the current screen starts one of the app's activities, the launcher follows it. */
    private void follow() {
        while (true) {
            AppTestSupport.idle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) return;
            String target = next.getComponent() != null ? next.getComponent().getClassName() : null;
            if (target == null || !target.startsWith(current.getPackageName())) {
                System.out.println("started " + next.toUri(0));
                continue;
            }
            try {
                Class<? extends Activity> cls = Class.forName(target).asSubclass(Activity.class);
                current = Robolectric.buildActivity(cls, next).setup().get();
                System.out.println("screen " + cls.getSimpleName());
            } catch (ClassNotFoundException e) {
                System.out.println("no activity " + target);
                return;
            }
        }
    }

    private void printNew() {
        synchronized (ShadowRecordingWebView.SCRIPTS) {
            for (; printed < ShadowRecordingWebView.SCRIPTS.size(); printed++) {
                JSONObject reply = AppTestSupport.parse(ShadowRecordingWebView.SCRIPTS.get(printed));
                if (reply != null) System.out.println(reply);
            }
        }
    }
}
