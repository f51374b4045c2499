/*
 * Downloads an APK from a page-supplied url and hands it to the system installer, answering the
 * same kept-alive call twice: once when the PackageInstaller session is committed, and once when
 * the installer reports its verdict. install starts a download thread. downloadInBackground writes
 * to a fixed cache file, then passes it to installApkAndResolve on the bridge executor. That
 * method streams the file into a session, records the call in pending under the session id and
 * commits with a broadcast IntentSender. The receiver registered in load routes that broadcast to
 * onInstallStatus, which looks the call up and answers it. handleOnDestroy answers any calls still
 * waiting.
 */
package cn.lorvaren.timeweather;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads an APK from the url the page gives, then hands it to the system installer through a
 * PackageInstaller session. The call answers once the session is committed and stays alive until
 * the installer reports its verdict, which answers it again ({sessionId, status, installed,
 * message}) and releases it.
 */
@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {
    /**
     * Main-looper handler, so answers produced on the download thread or the bridge executor reach
     * the page from the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Calls whose session was committed and whose verdict has not come yet, by session id.
    private final Map<Integer, PluginCall> pending = new ConcurrentHashMap<>();
    /**
     * Registered in load and unregistered in handleOnDestroy; null means nothing is registered, so
     * a second destroy does not unregister twice.
     */
    private BroadcastReceiver statusReceiver;

    @Override
    public void load() {
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onInstallStatus(intent);
            }
        };
        // The action is built from the package name. statusSender puts the same action on the
        // commit intent, so this filter matches exactly the installer's status broadcasts.
        IntentFilter filter = new IntentFilter(statusAction(getContext()));
        // Android 13 and later require an export flag on runtime receivers. A not-exported
        // receiver still gets the installer's PendingIntent broadcast, because that broadcast is
        // sent on this app's behalf.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(statusReceiver, filter);
        }
    }

    @Override
    protected void handleOnDestroy() {
        if (statusReceiver != null) {
            getContext().unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        // No verdict can reach this plugin any more: answer and release the calls still waiting.
        for (Map.Entry<Integer, PluginCall> entry : pending.entrySet()) {
            JSObject ret = new JSObject();
            ret.put("sessionId", entry.getKey());
            ret.put("status", "unknown");
            ret.put("installed", false);
            getBridge().releaseCall(entry.getValue());
            getActivity().runOnUiThread(new PluginCallRunnable(entry.getValue(), ret, 2));
        }
        // Once the map is empty, a late status broadcast finds no call and onInstallStatus returns
        // without answering anything.
        pending.clear();
    }

    /** Options: url (http or https) of the APK. */
    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url");
        // Null, empty and whitespace-only urls are rejected at once; otherwise the trimmed url is
        // used.
        if (url == null || url.trim().isEmpty()) {
            rejectWithMessage(call, "url is required");
            return;
        }
        // Keep-alive is needed because the call is resolved twice: first the commit answer, then
        // the installer's verdict.
        call.setKeepAlive(true);
        // The network download blocks, so it runs on its own thread rather than the plugin thread.
        new Thread(new DownloadRunnable(this, url.trim(), call, 1), "apk-download").start();
    }

    static void downloadInBackground(ApkInstallerPlugin plugin, String url, PluginCall call) {
        HttpURLConnection conn = null;
        try {
            File dir = new File(plugin.getContext().getCacheDir(), "apk");
            // mkdirs runs only when the folder is missing. If it then fails, the download is
            // aborted before any request is made.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            // Fixed name, so each install overwrites the previous download.
            File apk = new File(dir, "download.apk");
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect, and up to 30 s of silence between reads.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            // Any status outside 200–299 fails the install; for example a 404 rejects with
            // "download failed: HTTP 404".
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            // Counts the bytes actually written, reported to the page as "bytes" in the commit
            // answer.
            long received = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    received += n;
                }
            }
            JSObject result = new JSObject();
            result.put("path", apk.getAbsolutePath());
            result.put("bytes", received);
            // result already holds path and bytes; installApkAndResolve adds sessionId and
            // committed before resolving with it.
            plugin.getBridge().execute(new InstallApkRunnable(plugin, apk, call, result, 3));
        } catch (Exception e) {
            // Download errors release the call, then post a rejection, so no verdict is awaited.
            plugin.getBridge().releaseCall(call);
            plugin.mainHandler.post(new PluginStringRunnable(call, "download failed: " + messageOf(e), 0));
        } finally {
            // The connection is disconnected on both the success and the failure path.
            if (conn != null) conn.disconnect();
        }
    }

    static void installApkAndResolve(ApkInstallerPlugin plugin, File apk, PluginCall call, JSObject result) {
        Context context = plugin.getContext();
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // -1 marks "no session created yet". The catch block uses it to decide whether there is a
        // session to forget and abandon.
        int sessionId = -1;
        try {
            PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Declares the full APK size up front, matching the length passed to openWrite.
            params.setSize(apk.length());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) AndroidApiCompat.requireUserAction(params);
            sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    // fsync flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(out);
                }
                // Registered before commit: the status broadcast may arrive on the main thread
                // before this method finishes, and onInstallStatus finds the call only through
                // this map.
                plugin.pending.put(sessionId, call);
                session.commit(statusSender(context, sessionId));
            }
            result.put("sessionId", sessionId);
            result.put("committed", true);
            plugin.mainHandler.post(new PluginCallRunnable(call, result, 0));
        } catch (Exception e) {
            // Cleanup happens only if createSession succeeded. An abandon failure is swallowed so
            // the rejection below is still sent.
            if (sessionId >= 0) {
                plugin.pending.remove(sessionId);
                try {
                    installer.abandonSession(sessionId);
                } catch (Exception ignored) {
                }
            }
            plugin.getBridge().releaseCall(call);
            plugin.mainHandler.post(new PluginStringRunnable(call, "install failed: " + messageOf(e), 0));
        }
    }

    /** The installer's answer for a committed session (main thread). */
    private void onInstallStatus(Intent intent) {
        // A missing id gives -1, which matches no pending entry, so the broadcast is ignored.
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // A broadcast without a status counts as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The installer needs the user's confirmation. The call stays pending, and a later
        // broadcast for the same session carries the outcome.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system's confirmation screen; its outcome comes back as a further status.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // NEW_TASK is required to start an activity from a non-activity context.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(confirm);
                    return;
                } catch (ActivityNotFoundException e) {
                    // With no activity able to confirm, the install is reported as failed right
                    // away. If the confirm intent is null instead, the status stays
                    // PENDING_USER_ACTION and is reported as "failure" with that raw code.
                    status = PackageInstaller.STATUS_FAILURE;
                }
            }
        }
        // Removing the entry means each call gets one verdict; duplicate or unknown broadcasts end
        // here.
        PluginCall call = pending.remove(sessionId);
        if (call == null) return;
        JSObject verdict = new JSObject();
        verdict.put("sessionId", sessionId);
        // Every status other than STATUS_SUCCESS reads "failure"; "code" keeps the raw installer
        // value for the page.
        verdict.put("status", status == PackageInstaller.STATUS_SUCCESS ? "success" : "failure");
        verdict.put("code", status);
        verdict.put("installed", status == PackageInstaller.STATUS_SUCCESS);
        verdict.put("message", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        getBridge().releaseCall(call);
        mainHandler.post(new PluginCallRunnable(call, verdict, 1));
    }

    private static String statusAction(Context context) {
        return context.getPackageName() + ".APK_INSTALL_STATUS";
    }

    private static IntentSender statusSender(Context context, int sessionId) {
        // setPackage makes the broadcast explicit to this app.
        Intent intent = new Intent(statusAction(context)).setPackage(context.getPackageName());
        // Mutable: the installer adds the status extras to this intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // The session id is the request code, so each session gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes one left over from an earlier session with the same id.
        return PendingIntent.getBroadcast(context, sessionId, intent, flags).getIntentSender();
    }

    private static String messageOf(Exception e) {
        // Falls back to the class name; for example, an IOException with no message reports
        // "IOException".
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /** The commit answer; the call stays alive for the verdict. */
    static void resolveCallOnUi(PluginCall call, JSObject ret) {
        call.resolve(ret);
    }

    /** The final answer: the call is no longer kept alive. */
    static void releaseKeepAliveAndResolve(PluginCall call, JSObject ret) {
        // Keep-alive is cleared before the final resolve, ending the call's two-answer lifetime.
        call.setKeepAlive(false);
        call.resolve(ret);
    }

    /** The final answer given on the UI thread while the plugin is destroyed. */
    static void releaseKeepAliveAndResolveUi(PluginCall call, JSObject ret) {
        releaseKeepAliveAndResolve(call, ret);
    }

    static void rejectWithMessage(PluginCall call, String message) {
        // Also used for the early url check, where keep-alive has not been set yet.
        call.setKeepAlive(false);
        call.reject(message);
    }
}
