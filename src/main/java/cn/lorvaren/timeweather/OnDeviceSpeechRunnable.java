/*
 * Queues one on-device speech step for later execution and dispatches by mode to the plugin's
 * static helpers. Mode 0 starts listening, 1 stops listening, and every other value checks
 * availability. The plugin and the call are passed through unchanged, so the chosen helper is left
 * to resolve or reject the call.
 */
package cn.lorvaren.timeweather;

import com.getcapacitor.PluginCall;

public final class OnDeviceSpeechRunnable implements Runnable {
    public final int mode;
    public final OnDeviceSpeechPlugin plugin;
    public final PluginCall call;

    public OnDeviceSpeechRunnable(OnDeviceSpeechPlugin plugin, PluginCall call, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        PluginCall call = this.call;
        OnDeviceSpeechPlugin plugin = this.plugin;
        switch (mode) {
            case 0:
                OnDeviceSpeechPlugin.runStartListening(plugin, call);
                break;
            case 1:
                OnDeviceSpeechPlugin.runStopListening(plugin, call);
                break;
            default:
                OnDeviceSpeechPlugin.runCheckAvailable(plugin, call);
                break;
        }
    }
}
