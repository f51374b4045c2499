/*
 * Drives MainActivity under Robolectric through AppTestSupport.startApp and inspects the
 * JavaScript it sends to its WebView, which ShadowRecordingWebView collects in the shared SCRIPTS
 * list. The tests check four things: withdrawing consent from the page clears it and returns to
 * the privacy gate, window insets become CSS variables, consent is written into localStorage only
 * while granted, and the app's crash handler logs and then defers to the previous one. Tests that
 * count scripts first clear SCRIPTS under the list's own lock, so only scripts from the step under
 * test are seen.
 */
package cn.lorvaren.timeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Copies each recorded script that contains the given text. It holds the list's monitor for
     * the whole walk, the same lock the tests take to clear it.
     */
    private static List<String> scriptsWith(String part) {
        List<String> out = new ArrayList<>();
        synchronized (ShadowRecordingWebView.SCRIPTS) {
            for (String s : ShadowRecordingWebView.SCRIPTS) if (s.contains(part)) out.add(s);
        }
        return out;
    }

    @Test
    public void withdrawingThroughRytPrivacyClearsConsentAndReturnsToTheGate() {
        MainActivity activity = AppTestSupport.startApp().get();
        // The object the activity registered on its WebView under the JavaScript name RytPrivacy
        // is the one page scripts call.
        PrivacyJsBridge page = (PrivacyJsBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("RytPrivacy");
        assertTrue(page.isGranted());

        page.withdraw();
        // Idles the main looper so that work the withdrawal posts there has run before the checks.
        AppTestSupport.idle();
        assertFalse(PrivacyConsent.isGranted(activity));
        assertFalse(page.isGranted());
        // Exactly one script removes the page's copy of the consent key.
        assertEquals(1, scriptsWith("localStorage.removeItem('ryd_privacy_consent_v1')").size());
        assertTrue(activity.isFinishing());
        assertEquals(PrivacyGateActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsReachThePageAsClampedCssPixels() {
        MainActivity activity = AppTestSupport.startApp().get();
        AppTestSupport.idle();
        synchronized (ShadowRecordingWebView.SCRIPTS) {
            // Drops scripts from startup so the single script asserted below comes from this
            // dispatch.
            ShadowRecordingWebView.SCRIPTS.clear();
        }
        // Density 3: top takes the larger cutout (126 px -> 42), bottom 300 px -> 100, clamped to 80.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 9, 300))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 126, 0, 0))
            .build();
        View content = activity.findViewById(android.R.id.content);
        ViewCompat.dispatchApplyWindowInsets(content, insets);
        AppTestSupport.idle();

        List<String> scripts = scriptsWith("--android-sat");
        assertEquals(1, scripts.size());
        String js = scripts.get(0);
        assertTrue(js, js.contains("'--android-sat','42px'"));
        // Right: 9 px / 3 = 3 CSS px; left stays 0.
        assertTrue(js, js.contains("'--android-sar','3px'"));
        assertTrue(js, js.contains("'--android-sab','80px'"));
        assertTrue(js, js.contains("'--android-sal','0px'"));
    }

    @Test
    public void consentIsMirroredIntoThePageOnlyWhileGranted() {
        ActivityController<MainActivity> app = AppTestSupport.startApp();
        // Idles a full second of looper time so delayed posts, such as the consent mirror, also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(scriptsWith("localStorage.setItem('ryd_privacy_consent_v1','1')").isEmpty());

        PrivacyConsent.withdraw(app.get());
        synchronized (ShadowRecordingWebView.SCRIPTS) {
            ShadowRecordingWebView.SCRIPTS.clear();
        }
        // Pause and resume run the mirroring again, now with consent gone. No script may name the
        // key at all, neither to set it nor to remove it.
        app.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(scriptsWith("ryd_privacy_consent_v1").isEmpty());
    }

    @Test
    public void uncaughtExceptionsAreLoggedAndStillReachThePreviousHandler() throws Exception {
        AtomicReference<Throwable> seen = new AtomicReference<>();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before startup so the app's own handler, set during startApp, finds this one
        // as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.set(e));
        try {
            MainActivity activity = AppTestSupport.startApp().get();
            RuntimeException crash = new RuntimeException("boom");
            // The default handler is now the app's; calling it directly simulates a crash on this
            // thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, seen.get());
            String log = Files.readString(new File(activity.getFilesDir(), "ryt_install_debug.log").toPath());
            assertTrue(log, log.contains("FATAL " + Thread.currentThread().getName() + ": java.lang.RuntimeException: boom"));
        } finally {
            // Restores the JVM-wide handler so later tests don't inherit the app's.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
