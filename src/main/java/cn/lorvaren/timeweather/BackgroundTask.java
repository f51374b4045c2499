/*
 * Adapts Huawei task failures and window-inset callbacks to static handlers on HuaweiIapPlugin and
 * MainActivity, passing the captured target as their first argument.
 */
package cn.lorvaren.timeweather;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

// Shared callback object; the type field selects which behaviour each method runs.
public final class BackgroundTask implements com.huawei.hmf.tasks.OnFailureListener, androidx.core.view.OnApplyWindowInsetsListener {

	public final int type;

	public final Object target;

	public BackgroundTask(Object target, int type) {
		this.type = type;
		this.target = target;
	}

	@Override
	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
		// Ignores type; target must be a MainActivity whenever this object serves as an insets
		// listener, or the cast throws ClassCastException.
		return MainActivity.handleWindowInsets((MainActivity) target, view, windowInsets);
	}

	@Override
	public void onFailure(Exception e) {
		HuaweiIapPlugin arg;
		// Type 0 goes to failPurchase, 1 to failQueryThenBuy, and any other value, such as 2 or
		// -1, to failPurchaseIntent; target must be a HuaweiIapPlugin in every branch.
		switch (type) {
		case 0: {
			arg = (HuaweiIapPlugin) target;

			HuaweiIapPlugin.failPurchase(arg, e);
			break;
		}
		case 1: {
			arg = (HuaweiIapPlugin) target;

			HuaweiIapPlugin.failQueryThenBuy(arg, e);
			break;
		}
		default: {
			arg = (HuaweiIapPlugin) target;

			HuaweiIapPlugin.failPurchaseIntent(arg, e);
			break;
		}
		}
	}
}
