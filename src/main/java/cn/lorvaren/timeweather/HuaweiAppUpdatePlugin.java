/*
 * Starts the AppGallery update check, but only for the build whose package is the channel package,
 * either from native code through the static checkForUpdate or from JavaScript through
 * checkUpdate. A process-wide flag lets only one check start. Results arrive in UpdateCallback,
 * which shows the SDK's update dialog when upgrade info is attached and finishes the activity when
 * the intent flags a compulsory-update exit.
 */
package cn.lorvaren.timeweather;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.huawei.hms.jos.JosApps;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "HuaweiAppUpdate")
public class HuaweiAppUpdatePlugin extends Plugin {
    private static final String TAG = "HuaweiAppUpdate";
    private static final String HUAWEI_PACKAGE = "cn.lorvaren.hub";
    /**
     * Static, so it is shared by every plugin instance and activity for the life of the process;
     * compareAndSet keeps the check to one start even with concurrent callers.
     */
    private static final AtomicBoolean STARTUP_CHECKED = new AtomicBoolean(false);

    public static void checkForUpdate(Activity activity) {
        if (activity == null) return;
        // Other packages return here without touching the flag, so they never use up the one
        // check.
        if (!HUAWEI_PACKAGE.equals(activity.getPackageName())) return;
        // Only one check per process; the flag is cleared again if the check fails to start.
        if (!STARTUP_CHECKED.compareAndSet(false, true)) return;
        try {
            JosApps.getAppUpdateClient(activity).checkAppUpdate(activity, new UpdateCallback(activity));
            Log.i(TAG, "AppGallery checkAppUpdate started");
        } catch (Throwable t) {
            // Throwable is caught so that linkage errors from the SDK classes also count as a
            // failed start instead of crashing the caller.
            STARTUP_CHECKED.set(false);
            Log.e(TAG, "AppGallery checkAppUpdate failed to start", t);
        }
    }

    @PluginMethod
    public void checkUpdate(PluginCall call) {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("activity not ready");
            return;
        }
        if (!HUAWEI_PACKAGE.equals(activity.getPackageName())) {
            JSObject ret = new JSObject();
            ret.put("started", false);
            ret.put("reason", "not Huawei channel");
            call.resolve(ret);
            return;
        }
        // "started": true is reported even when checkForUpdate returns early because a check
        // already ran in this process; it only means the channel matched.
        checkForUpdate(activity);
        JSObject ret = new JSObject();
        ret.put("started", true);
        call.resolve(ret);
    }

    public static final class UpdateCallback implements CheckUpdateCallBack {
        /**
         * A weak reference keeps a pending SDK callback from holding a destroyed activity; once it
         * is collected or finishing, the callback does nothing.
         */
        private final WeakReference<Activity> activityRef;

        public UpdateCallback(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onUpdateInfo(Intent intent) {
            if (intent == null) return;
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            // The -99 defaults mark an extra missing from the intent; these values are only
            // logged.
            int status = intent.getIntExtra("status", -99);
            int failCode = intent.getIntExtra("failcause", -99);
            String failReason = intent.getStringExtra("failreason");
            boolean mustExit = intent.getBooleanExtra("compulsoryUpdateCancel", false);
            Serializable info = intent.getSerializableExtra("updatesdk_update_info");
            Log.i(TAG, "onUpdateInfo status=" + status
                    + ", failCode=" + failCode
                    + ", failReason=" + failReason
                    + ", mustUpdateExit=" + mustExit);

            // The dialog appears only when the SDK attached an ApkUpgradeInfo; other outcomes are
            // only logged.
            if (info instanceof ApkUpgradeInfo) {
                JosApps.getAppUpdateClient(activity).showUpdateDialog(
                        activity, (ApkUpgradeInfo) info, false);
            }
            // Runs after the dialog call, so a compulsory-update exit closes the activity even
            // when a dialog was shown.
            if (mustExit) {
                activity.finish();
            }
        }

        @Override
        public void onMarketInstallInfo(Intent intent) {
        }

        @Override
        public void onMarketStoreError(int code) {
            Log.w(TAG, "onMarketStoreError=" + code);
        }

        @Override
        public void onUpdateStoreError(int code) {
            Log.w(TAG, "onUpdateStoreError=" + code);
        }
    }
}
