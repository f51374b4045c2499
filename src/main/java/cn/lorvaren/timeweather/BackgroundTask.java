package cn.lorvaren.timeweather;

import android.content.ClipData;
import android.content.ClipDescription;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.t1_2;

import com.capacitorjs.plugins.geolocation.Geolocation;
import com.capacitorjs.plugins.geolocation.LocationResultCallback;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import scheduling.WorkInitializer;
import viewcompat.ViewContent;
import viewcompat.WindowInsetsHolder;

// Shared callback object; the type field selects which behaviour each method runs.
public final class BackgroundTask implements tasks.FailureListener, viewcompat.InsetsListener, callbacks.Callback, OnSuccessListener, synchronization.GuardedSection, eventstore.StoreFunction, inputconnection.CommitContentListener {

	public final int type;

	public final Object target;

	public BackgroundTask(Object target, int type) {
		this.type = type;
		this.target = target;
	}

	/**
	 * Each type picks one job. 5 runs the age cleanup in a transaction, 6 resets the metrics
	 * store, 7 reads the dropped-event counts, and any other type reschedules every context the
	 * store returns.
	 */
	@Override
	public Object execute() {
		switch (type) {
		case 5: {
			eventstore.SqliteEventStore store = (eventstore.SqliteEventStore) ((eventstore.EventStore) target);
			time.Clock clock = (time.Clock) store.wallClock;
			// The cutoff is now minus the configured age. For example, a clock at 100,000,000 ms
			// with cleanUpAgeMs 86,400,000 gives 13,600,000. The transaction must return a
			// non-null Integer, because the unboxing throws otherwise.
			long cutoff = clock.millis() - store.config.cleanUpAgeMs;
			return ((Integer) store.inTransaction(new eventstore.CleanupFunction(store, cutoff))).intValue();
		}
		case 6: {
			scheduling.Uploader uploader = (scheduling.Uploader) target;
			eventstore.SqliteEventStore metricsStore = (eventstore.SqliteEventStore) uploader.metricsStore;
			eventstore.MetricsResetFunction resetFunction = new eventstore.MetricsResetFunction(metricsStore, 0);
			metricsStore.inTransaction(resetFunction);
			return null;
		}
		case 7: {
			eventstore.SqliteEventStore store = (eventstore.SqliteEventStore) ((eventstore.MetricsStore) target);
			int len = metrics.ClientMetrics.DEFAULT_VALUE;
			builder.MetricsBuilder metricsBuilder = new builder.MetricsBuilder(5);
			HashMap hashMap = new HashMap();
			SQLiteDatabase db = store.getDatabase();
			// setTransactionSuccessful is reached only after withCursor returns. If the query or
			// callback throws, endTransaction in the finally block closes the transaction without
			// marking it successful.
			db.beginTransaction();
			metrics.ClientMetrics clientMetrics;
			try {
				queries.CursorCallback cursorCallback = new queries.CursorCallback(store, hashMap, metricsBuilder, 4);
				clientMetrics = (metrics.ClientMetrics) eventstore.SqliteEventStore.withCursor(db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]), cursorCallback);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return clientMetrics;
		}
		default: {
			WorkInitializer initializer = (WorkInitializer) target;
			eventstore.SqliteEventStore store = (eventstore.SqliteEventStore) initializer.store;
			Iterable iterable = (Iterable) store.inTransaction(new transport.TransportFunction(2));
			scheduling.JobWorkScheduler scheduler = (scheduling.JobWorkScheduler) initializer.scheduler;
			Iterator iterator = iterable.iterator();
			while (true) {
				if (iterator.hasNext()) {
					runtime.EventContext item = (runtime.EventContext) iterator.next();
					// Every pending context restarts at attempt 1, whatever attempt it had reached
					// before.
					scheduler.schedule(item, 1, false);
					continue;
				}
				return null;
			}
		}
		}
	}

	/**
	 * Type 4 posts one gzip-compressed JSON request and maps the outcome to an HttpResponse. Any
	 * other type groups cursor rows into the target map.
	 */
	@Override
	public Object apply(Object object) {
		try {
			switch (type) {
			case 4: {
				transport.HttpBackend backend = (transport.HttpBackend) target;
				transport.HttpRequest request = (transport.HttpRequest) object;
				URL url = request.url;
				String tag = logging.Logger.tag("CctTransportBackend");

				if (Log.isLoggable(tag, 4)) {
					String format = String.format("Making request to: %s", url);
					Log.i(tag, format);
				}
				String userAgent = String.format("datatransport/%s android/", "3.1.8");
				HttpURLConnection connection = (HttpURLConnection) request.url.openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(backend.readTimeout);
				connection.setDoOutput(true);
				// Redirects are not followed here. A 301, 302 or 307 is returned with its
				// Location, so the caller decides whether to retry there.
				connection.setInstanceFollowRedirects(false);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("User-Agent", userAgent);
				connection.setRequestProperty("Content-Encoding", "gzip");
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Accept-Encoding", "gzip");

				String apiKey = request.apiKey;
				// The key header is sent only when the request carries one.
				if (apiKey != null) {
					connection.setRequestProperty("X-Goog-Api-Key", apiKey);
				}

				try {
					OutputStream outputStream = connection.getOutputStream();
					try {
						GZIPOutputStream gzipStream = new GZIPOutputStream(outputStream);

						try {
							backend.encoder.encode(request.body, new BufferedWriter(new OutputStreamWriter(gzipStream)));

						} catch (Throwable ex) {
							try {
								gzipStream.close();
							} catch (Throwable ex1) {
								ex.addSuppressed(ex1);
							}
							throw ex;
						}
						// The gzip stream must be closed before the raw stream so its trailer is
						// written into the request body.
						gzipStream.close();

					} catch (Throwable ex) {
						if (outputStream != null) {
							try {
								outputStream.close();
							} catch (Throwable ex1) {
								ex.addSuppressed(ex1);
							}
						}
						throw ex;
					}
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (ConnectException | UnknownHostException e) {
					logging.Logger.error("CctTransportBackend", "Couldn't open connection, returning with 500", e);
					return new transport.HttpResponse(500, null, 0L);
				} catch (encoders.EncodeException | IOException e) {
					logging.Logger.error("CctTransportBackend", "Couldn't encode request, returning with 400", e);
					return new transport.HttpResponse(400, null, 0L);
				}

				// This read is outside the inner try. An IOException here reaches the outer catch
				// and is rethrown unchecked.
				int responseCode = connection.getResponseCode();
				Integer logCode = responseCode;
				String statusTag = logging.Logger.tag("CctTransportBackend");
				if (Log.isLoggable(statusTag, 4)) {
					String format = String.format("Status Code: %d", logCode);
					Log.i(statusTag, format);
				}

				String string1 = "Content-Type";
				String contentTypeHeader = connection.getHeaderField(string1);

				logging.Logger.debug("CctTransportBackend", "Content-Type: %s", contentTypeHeader);

				string1 = "Content-Encoding";
				String contentEncodingHeader = connection.getHeaderField(string1);

				logging.Logger.debug("CctTransportBackend", "Content-Encoding: %s", contentEncodingHeader);

				if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
					String string2 = "Location";
					String location = connection.getHeaderField(string2);
					// A redirect without a Location header makes new URL fail, and that exception
					// is rethrown through the outer catch.
					URL url1 = new URL(location);
					return new transport.HttpResponse(responseCode, url1, 0L);
				}

				// Any other status skips body parsing and reports 0 for nextRequestMillis.
				if (responseCode != 200) {
					return new transport.HttpResponse(responseCode, null, 0L);
				}

				transport.HttpResponse httpResponse;
				try (InputStream inputStream = connection.getInputStream()) {
					InputStream inputStream1 = inputStream;
					// The body is decompressed only when the server says gzip. Accept-Encoding
					// alone does not force it.
					if ("gzip".equals(connection.getHeaderField("Content-Encoding"))) {
						inputStream1 = new GZIPInputStream(inputStream);
					}
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream1));
						responses.UploadResponse result = responses.UploadResponse.parse(reader);
						httpResponse = new transport.HttpResponse(responseCode, null, result.nextRequestMillis);
					} catch (Throwable th) {
						if (inputStream1 != null) {
							try {
								inputStream1.close();
							} catch (Throwable suppressed) {
								th.addSuppressed(suppressed);
							}
						}
						throw th;
					}
					if (inputStream1 != null) {
						inputStream1.close();
					}
				}
				return httpResponse;
			}
			default: {
				Cursor cursor = (Cursor) object;
				Map map = (Map) target;
				encodings.Encoding encoding = eventstore.SqliteEventStore.ENCODING;
				// Rows are grouped by the id in column 0, and all rows with one id share a set.
				// The ids are boxed as Long, so map keys must be Long for lookups to match.
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					Set set = (Set) map.get(id);
					if (set == null) {
						set = new HashSet();
						map.put(id, set);
					}
					eventstore.MetadataEntry logEventCount = new eventstore.MetadataEntry(cursor.getString(1), cursor.getString(2));
					set.add(logEventCount);
				}
				return null;
			}
			}
		} catch (Throwable th) {
			// Checked exceptions leave apply unchanged, without being declared or wrapped.
			throw rethrowUnchecked(th);
		}
	}

	@Override
	public void invoke() {
		t1_2 owner = (t1_2) target;
		checks.NullChecks.checkParameter(owner, "this$0");
		owner.a();
	}

	/**
	 * Returns true only when performReceiveContent returns null. A failed permission request
	 * returns false before any content is built.
	 */
	public boolean commitContent(androidx.activity.result.l_2 inputContent, int codeFromResult, Bundle bundle) {
		View v = (View) target;
		int sdkInt = Build.VERSION.SDK_INT;
		boolean isSuccess = false;

		if (sdkInt >= 25) {
			// Bit 1 of the flags asks for a URI permission grant, which is honoured only on API 25
			// and up.
			boolean needsPermission = (codeFromResult & 1) != 0;

			if (needsPermission) {
				try {
					inputcontent.ContentInfo s = (inputcontent.ContentInfo) inputContent.b;
					s.requestPermission();
				} catch (Exception ex) {
					Log.w("InputConnectionCompat",
							"Can't insert content from IME; requestPermission() failed", ex);
					return isSuccess;
				}
				inputcontent.ContentInfo s1 = (inputcontent.ContentInfo) inputContent.b;

				Parcelable clipCandidate = (Parcelable) s1.unwrap();

				// The bundle is copied so the caller's Bundle is never changed by the added extra.
				if (bundle == null)
					bundle = new Bundle();
				else
					bundle = new Bundle(bundle);
				bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", clipCandidate);
			}
		}
		inputcontent.ContentInfo s2 = (inputcontent.ContentInfo) inputContent.b;
		ClipDescription description = s2.getDescription();
		inputcontent.ContentInfo s3 = (inputcontent.ContentInfo) inputContent.b;
		ClipData clip = new ClipData(description, new ClipData.Item(s3.getContentUri()));

		viewcompat.ContentBuilder payload = null;

		// API 31 and up use the platform builder and older releases the compat one. Both pass
		// source 2.
		if (sdkInt >= 31) {
			payload = new viewcompat.PlatformContentBuilder(clip, 2);
		} else {
			payload = new viewcompat.CompatContentBuilder(clip, 2);
		}
		inputcontent.ContentInfo s4 = (inputcontent.ContentInfo) inputContent.b;
		payload.setLinkUri(s4.getLinkUri());
		payload.setExtras(bundle);
		View targetView = v;

		if (ViewContent.performReceiveContent(targetView, payload.build()) == null)
			isSuccess = true;

		return isSuccess;
	}

	@Override
	public WindowInsetsHolder onApplyWindowInsets(View view, WindowInsetsHolder windowInsets) {
		return MainActivity.handleWindowInsets((MainActivity) target, view, windowInsets);
	}

	/**
	 * Type 0 fails a purchase, type 1 fails query-then-buy, and every other type fails the
	 * purchase intent.
	 */
	@Override
	public void onFailure(Exception e) {
		HuaweiIapPlugin arg;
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

	@Override
	public void onSuccess(Object object) {
		LocationResultCallback callback = (LocationResultCallback) target;
		Location location = (Location) object;

		Geolocation.a(callback, location);
	}

	/**
	 * The cast to T is erased, so the original throwable propagates as is. The return type only
	 * lets callers write throw.
	 */
	private static<T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		throw (T) t;
	}
}
