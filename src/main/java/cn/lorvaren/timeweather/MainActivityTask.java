/*
 * Runnable that calls a static MainActivity action for the held activity: modes 0, 1 and 2 all
 * reapply window insets, and any other mode runs the Huawei update check.
 */
package cn.lorvaren.timeweather;

public final class MainActivityTask implements Runnable {

	public final int mode;

	public final MainActivity activity;

	public MainActivityTask(MainActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void run() {
		int mode = this.mode;
		MainActivity activity = this.activity;

		// Cases 0 to 2 share one action, so editing only one of them makes those modes behave
		// differently.
		switch (mode) {
		case 0: {
			MainActivity.reapplyInsets(activity);
			break;
		}
		case 1: {
			MainActivity.reapplyInsets(activity);
			break;
		}
		case 2: {
			MainActivity.reapplyInsets(activity);
			break;
		}
		default: {
			MainActivity.runHuaweiUpdateCheck(activity);
			break;
		}
		}
	}
}
