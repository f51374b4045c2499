package cn.lorvaren.timeweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.getcapacitor.BridgeActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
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

/**
 * The launcher (not a test; left out of the default test run): starts the app as Android's launcher would,
 * with Robolectric as the host, then runs the lines of the script given by -Dscript=FILE:
 * a JSON object {"pluginId","methodName","options"} is posted to the bridge as the page posts it,
 * {@code click NAME}, {@code shot FILE.png}, {@code wait MS}, {@code page NAME.method} (a no-argument method of
 * an object the app exposes to the page, such as RytPrivacy.withdraw), {@code grant PERMISSION} (the user allows it,
 * answering the app's request when one is open); lines starting with # are comments.
 * Replies and plugin events are printed as one line of raw JSON each.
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
            } else {
                System.out.println("unknown line: " + line);
            }
            follow();
            printNew();
        }
    }

    private Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return intent;
    }

    private void callPlugin(JSONObject message) {
        if (!(current instanceof BridgeActivity) || ((BridgeActivity) current).getBridge() == null) {
            System.out.println("no bridge on this screen (" + current.getClass().getSimpleName() + ")");
            return;
        }
        var bridge = ((BridgeActivity) current).getBridge();
        String id = AppTestSupport.post(bridge, message.optString("pluginId"), message.optString("methodName"),
                message.optJSONObject("options"));
        if ("addListener".equals(message.optString("methodName"))) {
            AppTestSupport.drain(bridge); // kept open: the events come back under its id, no reply of its own
            return;
        }
        try {
            AppTestSupport.await(bridge, id, Long.getLong("replyTimeoutMs", 60000));
        } catch (AssertionError e) {
            System.out.println("no reply yet: " + e.getMessage());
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
        Object exposed = current instanceof BridgeActivity && ((BridgeActivity) current).getBridge() != null
                ? shadowOf(((BridgeActivity) current).getBridge().getWebView()).getJavascriptInterface(parts[0]) : null;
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
