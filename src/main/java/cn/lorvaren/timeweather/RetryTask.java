/*
 * Runnable holding an owner, a subject, an int and a payload, which run() passes in that order to
 * OfflineAsrPlugin.reportStatus when mode is 0.
 */
package cn.lorvaren.timeweather;

public final class RetryTask implements Runnable {

	public final int mode;

	public final Object owner;

	public final Object subject;

	public final int attempt;

	public final Object payload;

	public RetryTask(Object owner, Object subject, int attempt, Object payload, int mode) {
		this.mode = mode;
		this.owner = owner;
		this.subject = subject;
		this.attempt = attempt;
		this.payload = payload;
	}

	@Override
	public final void run() {
		int mode = this.mode;
		Object payload = this.payload;
		int attempt = this.attempt;
		Object subject = this.subject;
		Object owner = this.owner;

		// Mode 0 reports status.
		switch (mode) {
		// Owner must be an OfflineAsrPlugin and subject and payload Strings, or the casts throw;
		// any mode other than 0 makes run() return without acting.
		case 0: {
			OfflineAsrPlugin.reportStatus((OfflineAsrPlugin) owner, (String) subject, attempt, (String) payload);
			break;
		}
		}
	}
}
