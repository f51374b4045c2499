package cn.lorvaren.timeweather;

/**
 * Mode 0 releases the engine; any other value warms it up.
 */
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
                OfflineTranslatePlugin.releaseEngine(plugin);
                break;
            default:
                OfflineTranslatePlugin.warmUpEngine(plugin);
                break;
        }
    }
}
