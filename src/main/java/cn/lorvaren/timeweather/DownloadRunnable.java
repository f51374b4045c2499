/*
 * Packages one deferred plugin action as a Runnable: mode picks which static plugin method run()
 * calls, and the plugin plus two untyped slots become its arguments, covering speech-pack loading
 * and stopping, APK download, Play billing launch and picker results.
 */
package cn.lorvaren.timeweather;

import android.app.Activity;

import com.android.billingclient.api.BillingFlowParams;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.vosk.android.SpeechService;

public final class DownloadRunnable implements Runnable {

	public final int mode;

	public final Plugin plugin;

	public final Object call;

	public final Object data;

	/**
	 * Fixes mode 4, handled by run()'s default branch; the PluginCall goes into data and the list
	 * into call, the slots that branch reads.
	 */
	public DownloadRunnable(VaultAlbumPlugin plugin, PluginCall data, ArrayList call) {
		this.mode = 4;
		this.plugin = plugin;
		this.data = data;
		this.call = call;
	}

	/**
	 * Mode must match slot types, e.g. mode 1 needs a String in call and a PluginCall in data,
	 * else run() throws ClassCastException.
	 */
	public DownloadRunnable(Plugin plugin, Object call, Object data, int mode) {
		this.mode = mode;
		this.plugin = plugin;
		this.call = call;
		this.data = data;
	}

	@Override
	public final void run() {
		int mode = this.mode;
		Object data = this.data;
		Object call = this.call;
		Plugin plugin = this.plugin;

		switch (mode) {
		case 0: {
			OfflineAsrPlugin.loadPack((OfflineAsrPlugin) plugin, (OfflineAsrPlugin.Pack) call, (PluginCall) data);
			break;
		}
		case 1: {
			ApkInstallerPlugin.downloadInBackground((ApkInstallerPlugin) plugin, (String) call, (PluginCall) data);
			break;
		}
		case 2: {
			OfflineAsrPlugin.stopSpeechService((OfflineAsrPlugin) plugin, (SpeechService) call, (CountDownLatch) data);
			break;
		}
		case 3: {
			PlayBillingPlugin.launchFlowOnUi((PlayBillingPlugin) plugin, (Activity) call, (BillingFlowParams) data);
			break;
		}
		default: {
			VaultAlbumPlugin.deliverPickResult((VaultAlbumPlugin) plugin, (PluginCall) data, (List) call);
			break;
		}
		}
	}
}
