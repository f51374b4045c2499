/*
 * Delivers an error message to a plugin call from whatever thread runs it, routing by mode. Mode 0
 * goes to the APK installer's rejecter, 1 to the offline ASR plugin's, and any other value to the
 * offline translate plugin's. The message string is passed on untouched.
 */
package cn.lorvaren.timeweather;

import com.getcapacitor.PluginCall;

public final class PluginStringRunnable implements Runnable {
    public final int mode;
    public final PluginCall call;
    public final String message;

    public PluginStringRunnable(PluginCall call, String message, int mode) {
        this.mode = mode;
        this.call = call;
        this.message = message;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String message = this.message;
        PluginCall call = this.call;
        switch (mode) {
            case 0: {
                ApkInstallerPlugin.rejectWithMessage(call, message);
                break;
            }
            case 1: {
                OfflineAsrPlugin.rejectCall(call, message);
                break;
            }
            default: {
                OfflineTranslatePlugin.rejectCall(call, message);
            }
        }
    }
}
