/*
 * Runs one of two plugin actions that need no call object. Mode 0 closes every cached translator
 * whose key contains "->". Any other mode asks the plugin for the "zh" to "en" translator.
 */
package cn.lorvaren.timeweather;

public final class OfflineTranslateSimpleRunnable implements Runnable {
    public final int mode;
    public final OfflineTranslatePlugin plugin;

    public OfflineTranslateSimpleRunnable(OfflineTranslatePlugin plugin, int mode) {
        this.mode = mode;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        OfflineTranslatePlugin plugin = this.plugin;
        switch (mode) {
            case 0:
                // Every cached key has the form "source->target", so this closes them all.
                plugin.closeCachedTranslatorsTouching("->");
                break;
            default:
                // The returned translator is discarded, so this branch runs only for whatever
                // getTranslator does as a side effect.
                plugin.getTranslator("zh", "en");
                break;
        }
    }
}
