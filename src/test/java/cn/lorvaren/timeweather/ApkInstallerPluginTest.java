/*
 * Robolectric tests of the ApkInstaller plugin, driven through the Capacitor bridge the way the
 * page drives it. Each test serves bytes from a local HTTP server, starts the app, posts an
 * install call and reads the replies. RecordingSession replaces the package installer session's
 * stream so the committed bytes can be compared with what was served. The verdict helper plays the
 * system installer's answer and returns the second reply, which arrives under the same callback
 * id.
 */
package cn.lorvaren.timeweather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInstaller;
import com.getcapacitor.Bridge;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApkInstallerPluginTest.RecordingSession.class)
public class ApkInstallerPluginTest {

    /** Robolectric's session drops what is written to it: this one keeps it. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so it is shared across tests; it holds only the bytes of the most recently
         * opened write stream.
         */
        static final ByteArrayOutputStream WRITTEN = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
            // Reset so that the second install in a test replaces the first one's bytes rather
            // than appending to them.
            WRITTEN.reset();
            return WRITTEN;
        }
    }

    /** Sends the installer's verdict on the session as the system does; returns the call's next reply. */
    private static JSONObject verdict(Bridge bridge, String callbackId, int sessionId, boolean success) throws Exception {
        assertTrue(AppTestSupport.installerVerdict(bridge.getContext(), sessionId, success));
        // An install call answers twice under one id: first with the commit, then with the
        // installer's outcome.
        return AppTestSupport.await(bridge, callbackId, 10000).getJSONObject("data");
    }

    @Test
    public void downloadsTheApkCommitsItAndPassesOnTheInstallersVerdict() throws Exception {
        byte[] apk = new byte[300 * 1024];
        // The bytes are patterned so that a dropped or reordered chunk fails assertArrayEquals.
        // For example, byte 9 is (9*31+7)=286, truncated to 30.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31 + 7);
        HttpServer server = AppTestSupport.serve(Map.of("/app.apk", apk));
        try {
            Bridge bridge = AppTestSupport.startApp().get().getBridge();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
            JSONObject install = new JSONObject().put("url", url);
            String id = AppTestSupport.post(bridge, "ApkInstaller", "install", install);
            JSONObject reply = AppTestSupport.await(bridge, id, 20000);

            // The whole reply is used as the failure message, so a failed install shows its error.
            assertTrue(reply.toString(), reply.getBoolean("success"));
            JSONObject data = reply.getJSONObject("data");
            assertTrue(data.getBoolean("committed"));
            assertEquals(apk.length, data.getLong("bytes"));
            assertArrayEquals(apk, RecordingSession.WRITTEN.toByteArray());
            PackageInstaller installer = bridge.getContext().getPackageManager().getPackageInstaller();
            // The committed session must still be known to the installer when the verdict is sent.
            assertFalse(installer.getSessionInfo(data.getInt("sessionId")) == null);

            JSONObject done = verdict(bridge, id, data.getInt("sessionId"), true);
            assertEquals("success", done.getString("status"));
            assertTrue(done.getBoolean("installed"));
            id = AppTestSupport.post(bridge, "ApkInstaller", "install", install);
            // The second install's sessionId comes from its first reply, and the failure verdict
            // is sent for that session.
            int second = AppTestSupport.await(bridge, id, 20000).getJSONObject("data").getInt("sessionId");
            done = verdict(bridge, id, second, false);
            assertEquals("failure", done.getString("status"));
            assertFalse(done.getBoolean("installed"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aBlankUrlOrAMissingFileIsRejected() throws Exception {
        HttpServer server = AppTestSupport.serve(Map.of());
        try {
            Bridge bridge = AppTestSupport.startApp().get().getBridge();
            // A whitespace-only URL counts as missing.
            JSONObject blank = AppTestSupport.call(bridge, "ApkInstaller", "install", new JSONObject().put("url", "  "));
            assertFalse(blank.getBoolean("success"));
            assertEquals("url is required", blank.getJSONObject("error").getString("message"));

            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.apk";
            JSONObject missing = AppTestSupport.call(bridge, "ApkInstaller", "install", new JSONObject().put("url", url));
            assertFalse(missing.getBoolean("success"));
            // The server was given an empty map, so every path answers 404.
            assertEquals("download failed: HTTP 404", missing.getJSONObject("error").getString("message"));
        } finally {
            server.stop(0);
        }
    }
}
