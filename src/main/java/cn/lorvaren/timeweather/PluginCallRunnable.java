/*
 * Carries a plugin call and a ready result object to whatever thread runs it, then hands both to
 * one static resolve helper chosen by mode. Modes 0 to 2 go to three different APK installer
 * helpers, 3 goes to the offline ASR plugin, and any other value goes to the offline translate
 * plugin.
 */
package cn.lorvaren.timeweather;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public final class PluginCallRunnable implements Runnable {
    public final int mode;
    public final PluginCall call;
    public final JSObject result;

    public PluginCallRunnable(PluginCall call, JSObject result, int mode) {
        this.mode = mode;
        this.call = call;
        this.result = result;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        JSObject result = this.result;
        PluginCall call = this.call;
        // An unknown mode is not an error here: it falls to the offline translate resolver. A new
        // mode therefore needs its own case placed before default.
        switch (mode) {
            case 0:
                ApkInstallerPlugin.resolveCallOnUi(call, result);
                break;
            case 1:
                ApkInstallerPlugin.releaseKeepAliveAndResolve(call, result);
                break;
            case 2:
                ApkInstallerPlugin.releaseKeepAliveAndResolveUi(call, result);
                break;
            case 3:
                OfflineAsrPlugin.resolveCall(call, result);
                break;
            default:
                OfflineTranslatePlugin.resolveCall(call, result);
                break;
        }
    }
}
