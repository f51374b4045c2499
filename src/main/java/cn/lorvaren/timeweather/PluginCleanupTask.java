/*
 * Runnable whose mode picks between releasing OfflineAsrPlugin resources (mode 0) and starting
 * on-device listening (any other mode); the plugin must be the class that mode casts to.
 */
package cn.lorvaren.timeweather;

import com.getcapacitor.Plugin;

public final class PluginCleanupTask implements Runnable {

	public final int mode;

	public final Plugin plugin;

	public PluginCleanupTask(Plugin plugin, int mode) {
		this.mode = mode;
		this.plugin = plugin;
	}

	@Override
	public final void run() {
		int mode = this.mode;
		Plugin plugin = this.plugin;

		switch (mode) {
		case 0: {
			OfflineAsrPlugin.releaseResources((OfflineAsrPlugin) plugin);
			break;
		}
		default: {
			OnDeviceSpeechPlugin.beginListening((OnDeviceSpeechPlugin) plugin);
			break;
		}
		}
	}
}
