/*
 * Delivers a captured OfflineAsrPlugin.ProgressCb later: mode 0 pushes a progress update through
 * deliverProgress, and any other mode signals completion through deliverCompletion.
 */
package cn.lorvaren.timeweather;

public final class ProgressCallbackTask implements Runnable {

	public final int mode;

	public final OfflineAsrPlugin.ProgressCb callback;

	public ProgressCallbackTask(OfflineAsrPlugin.ProgressCb callback, int mode) {
		this.mode = mode;
		this.callback = callback;
	}

	@Override
	public final void run() {
		int mode = this.mode;
		OfflineAsrPlugin.ProgressCb callback = this.callback;

		switch (mode) {
		case 0: {
			OfflineAsrPlugin.deliverProgress(callback);
			break;
		}
		default: {
			OfflineAsrPlugin.deliverCompletion(callback);
			break;
		}
		}
	}
}
