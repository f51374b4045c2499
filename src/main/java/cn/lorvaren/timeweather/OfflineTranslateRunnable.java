/*
 * Defers one offline-translation plugin call to whatever thread runs this Runnable, picking the
 * plugin method from the mode given at construction. Mode 0 translates, 1 downloads a model, and
 * any other value lists the downloaded models. The plugin call object is passed through unchanged,
 * so the chosen method is the one that resolves or rejects it.
 */
package cn.lorvaren.timeweather;

import com.getcapacitor.PluginCall;

public final class OfflineTranslateRunnable implements Runnable {
    public final int mode;
    public final OfflineTranslatePlugin plugin;
    public final PluginCall call;

    public OfflineTranslateRunnable(OfflineTranslatePlugin plugin, PluginCall call, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        PluginCall call = this.call;
        OfflineTranslatePlugin plugin = this.plugin;
        switch (mode) {
            case 0:
                plugin.translate(call);
                break;
            case 1:
                plugin.downloadModel(call);
                break;
            default:
                plugin.getDownloadedModels(call);
                break;
        }
    }
}
