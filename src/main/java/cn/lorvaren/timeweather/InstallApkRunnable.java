/*
 * Defers one offline-speech or APK-install step; run() dispatches on mode to a static method of
 * OfflineAsrPlugin or ApkInstallerPlugin. Mode 0 starts a speech service, 1 runs a recognizer, 2
 * installs a language pack, and any other value installs an APK and resolves the call.
 */
package cn.lorvaren.timeweather;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.io.File;

import org.vosk.Recognizer;
import org.vosk.android.SpeechService;

public final class InstallApkRunnable implements Runnable {

	public final int mode;

	public final Plugin plugin;

	public final Object payload;

	public final PluginCall call;

	public final Object pack;

	/**
	 * Sets mode 2, so payload holds the String that installPack receives last.
	 */
	public InstallApkRunnable(OfflineAsrPlugin plugin, OfflineAsrPlugin.Pack pack, PluginCall call, String payload) {
		this.mode = 2;
		this.plugin = plugin;
		this.pack = pack;
		this.call = call;
		this.payload = payload;
	}

	/**
	 * Sets mode 0; unlike the other constructors, the service argument comes before the pack.
	 */
	public InstallApkRunnable(OfflineAsrPlugin plugin, SpeechService payload, OfflineAsrPlugin.Pack pack, PluginCall call) {
		this.mode = 0;
		this.plugin = plugin;
		this.payload = payload;
		this.pack = pack;
		this.call = call;
	}

	/**
	 * Only route to mode 1 and to the APK branch; for the latter payload must be a File and the
	 * pack slot a JSObject.
	 */
	public InstallApkRunnable(Plugin plugin, Object payload, PluginCall call, Object pack, int mode) {
		this.mode = mode;
		this.plugin = plugin;
		this.payload = payload;
		this.call = call;
		this.pack = pack;
	}

	@Override
	public final void run() {
		int mode = this.mode;
		PluginCall call = this.call;
		Object pack = this.pack;
		Object payload = this.payload;
		Plugin plugin = this.plugin;

		switch (mode) {
		case 0: {
			OfflineAsrPlugin.startSpeechService((OfflineAsrPlugin) plugin, (SpeechService) payload, (OfflineAsrPlugin.Pack) pack, call);
			break;
		}
		case 1: {
			OfflineAsrPlugin.runRecognizer((OfflineAsrPlugin) plugin, (Recognizer) payload, call, (OfflineAsrPlugin.Pack) pack);
			break;
		}
		case 2: {
			OfflineAsrPlugin.installPack((OfflineAsrPlugin) plugin, (OfflineAsrPlugin.Pack) pack, call, (String) payload);
			break;
		}
		default: {
			ApkInstallerPlugin.installApkAndResolve((ApkInstallerPlugin) plugin, (File) payload, call, (JSObject) pack);
			break;
		}
		}
	}
}
