/*
 * Serves two callback roles with one plugin-plus-extra pair: as a BergamotMtEngine progress
 * listener it forwards percent updates to OfflineTranslatePlugin with an int[] of counters, and as
 * a Huawei task success listener it passes a purchase-intent result to HuaweiIapPlugin with an
 * Activity.
 */
package cn.lorvaren.timeweather;

import android.app.Activity;

import com.getcapacitor.Plugin;
import com.huawei.hms.iap.entity.PurchaseIntentResult;

public final class PluginResultCallback implements com.huawei.hmf.tasks.OnSuccessListener, BergamotMtEngine.Progress {

	public final Plugin plugin;

	public final Object extra;

	public PluginResultCallback(Plugin plugin, Object extra) {
		this.plugin = plugin;
		this.extra = extra;
	}

	@Override
	public final void onPercent(int percent, String label) {
		OfflineTranslatePlugin translatePlugin = (OfflineTranslatePlugin) this.plugin;
		int[] counters = (int[]) this.extra;

		OfflineTranslatePlugin.onDownloadProgress(translatePlugin, counters, percent, label);
	}

	@Override
	public final void onSuccess(Object data) {
		HuaweiIapPlugin iapPlugin = (HuaweiIapPlugin) this.plugin;
		Activity activity = (Activity) this.extra;
		PurchaseIntentResult result = (PurchaseIntentResult) data;

		HuaweiIapPlugin.onPurchaseIntentReady(iapPlugin, activity, result);
	}
}
