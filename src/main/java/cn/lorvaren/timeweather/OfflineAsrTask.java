/*
 * Runnable that hands a saved plugin call back to OfflineAsrPlugin: mode 0 calls processCall and
 * every other mode calls finishCall, each with the plugin and call captured at construction.
 */
package cn.lorvaren.timeweather;

import com.getcapacitor.PluginCall;

public final class OfflineAsrTask implements Runnable {

	public final int mode;

	public final OfflineAsrPlugin plugin;

	public final PluginCall call;

	public OfflineAsrTask(OfflineAsrPlugin plugin, PluginCall call, int mode) {
		this.mode = mode;
		this.plugin = plugin;
		this.call = call;
	}

	@Override
	public final void run() {
		int mode = this.mode;
		PluginCall call = this.call;
		OfflineAsrPlugin plugin = this.plugin;

		switch (mode) {
		case 0: {
			OfflineAsrPlugin.processCall(plugin, call);
			break;
		}
		default: {
			OfflineAsrPlugin.finishCall(plugin, call);
			break;
		}
		}
	}
}
