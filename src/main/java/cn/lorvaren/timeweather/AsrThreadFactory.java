/*
 * Thread factory for executors that hands every thread creation to
 * OfflineAsrPlugin.newWorkerThread, so the plugin decides how worker threads are set up.
 */
package cn.lorvaren.timeweather;

import java.util.concurrent.ThreadFactory;

public final class AsrThreadFactory implements ThreadFactory {

	public AsrThreadFactory() {
	}

	@Override
	public final Thread newThread(Runnable runnable) {
		return OfflineAsrPlugin.newWorkerThread(runnable);
	}
}
