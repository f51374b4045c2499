package cn.lorvaren.timeweather;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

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

		// Mode 0 only reports status. Any other mode makes one upload attempt for the context.
		switch (mode) {
		case 0: {
			OfflineAsrPlugin.reportStatus((OfflineAsrPlugin) owner, (String) subject, attempt, (String) payload);
			break;
		}
		default: {
			scheduling.Uploader uploader = (scheduling.Uploader) owner;
			runtime.EventContext item = (runtime.EventContext) subject;
			Runnable reschedule = (Runnable) payload;
			scheduling.WorkScheduler scheduler = uploader.workScheduler;
			synchronization.SyncGuard guard = uploader.guard;

			try {
				eventstore.EventStore store = uploader.eventStore;
				BackgroundTask cleanupTask = new BackgroundTask(store, 5);
				((eventstore.SqliteEventStore) guard).runCritical(cleanupTask);
				ConnectivityManager connectivityManager = (ConnectivityManager) uploader.context.getSystemService("connectivity");
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

				// Without a connection, only reschedule the upload inside a transaction.
				if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
					eventstore.SqliteEventStore libraryClient = (eventstore.SqliteEventStore) guard;
					SQLiteDatabase database = libraryClient.getDatabase();
					transport.TransportFunction scheduleIfNeeded = new transport.TransportFunction(5);
					time.Clock clock = (time.Clock) libraryClient.monotonicClock;
					long elapsedMillis = clock.millis();

					// Retry while the database is locked, until the lock timeout has passed.
					while (true) {
						try {
							database.beginTransaction();
						} catch (SQLiteDatabaseLockedException e) {
							time.Clock monotonicClock = clock;
							long now = monotonicClock.millis();
							long maxTimeSpent = libraryClient.config.lockTimeoutMs;
							// This stays negative while the lock timeout has not passed. For
							// example, a start of 1,000 with a 5,000 timeout at now 3,000 gives
							// -3,000, so it sleeps 50 ms and retries.
							long remainingDelay = now - (elapsedMillis + maxTimeSpent);

							if (remainingDelay < 0L) {
								SystemClock.sleep(50L);
								continue;
							}
							// Once the timeout has passed, the lock exception is handed to
							// scheduleIfNeeded.
							scheduleIfNeeded.apply(e);
						}
						try {
							// Offline, the context is rescheduled with the next attempt number
							// inside the transaction.
							int nextAttempt = attempt + 1;
							((scheduling.JobWorkScheduler) scheduler).schedule(item, nextAttempt, false);
							database.setTransactionSuccessful();
						} finally {
							database.endTransaction();
						}
						break;
					}

				} else {
					uploader.upload(item, attempt);
				}
			} catch (synchronization.SyncException ex) {
				// A failed guarded section still reschedules with the next attempt number.
				int nextAttempt = attempt + 1;
				((scheduling.JobWorkScheduler) scheduler).schedule(item, nextAttempt, false);
			} finally {
				// Runs in every outcome, including unchecked exceptions from the upload.
				reschedule.run();
			}
			break;
		}
		}
	}
}
