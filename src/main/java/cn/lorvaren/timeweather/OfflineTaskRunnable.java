/*
 * Carries a progress update for deferred delivery: the constructor used fixes the mode, so mode 0
 * reports an OfflineAsrPlugin pack's progress and mode 1 notifies OfflineTranslatePlugin of
 * download progress.
 */
package cn.lorvaren.timeweather;

import com.getcapacitor.Plugin;

public final class OfflineTaskRunnable implements Runnable {

	public final int mode;

	public final Plugin plugin;

	public final Object data;

	public final int index;

	public OfflineTaskRunnable(OfflineAsrPlugin plugin, OfflineAsrPlugin.Pack data, int index) {
		this.mode = 0;
		this.plugin = plugin;
		this.data = data;
		this.index = index;
	}

	/**
	 * Index comes before the string here, the reverse of the pack constructor's order; run()
	 * passes index and data in this order to notifyDownloadProgress.
	 */
	public OfflineTaskRunnable(OfflineTranslatePlugin plugin, int index, String data) {
		this.mode = 1;
		this.plugin = plugin;
		this.index = index;
		this.data = data;
	}

	@Override
	public final void run() {
		int mode = this.mode;
		int index = this.index;
		Object data = this.data;
		Plugin plugin = this.plugin;

		switch (mode) {
		case 0: {
			OfflineAsrPlugin.reportPackProgress((OfflineAsrPlugin) plugin, (OfflineAsrPlugin.Pack) data, index);
			break;
		}
		default: {
			OfflineTranslatePlugin.notifyDownloadProgress((OfflineTranslatePlugin) plugin, index, (String) data);
			break;
		}
		}
	}
}
