/*
 * Runs Android speech recognition for the web layer, using the on-device recognizer on API 31 and
 * later when it is requested and available, and the standard recognizer otherwise. start and stop
 * are posted to a main-thread Handler, so the recognizer, its listener callbacks and the shared
 * fields (recognizer, pendingStop, lastPartial, listening, userStop, restartCount) are used on the
 * main looper. A session keeps listening across segments: each final result or benign error
 * restarts listening, up to MAX_AUTO_RESTARTS times. Interim and final text go out as
 * partialResults events, and level, started and stopped go out as listeningState events. stop
 * answers with the latest recognized text, either from the recognizer's next result or error
 * callback or after a 2.5 second timeout.
 */
package cn.lorvaren.timeweather;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 端侧语音识别：优先使用设备端识别器（createOnDeviceSpeechRecognizer），
 * 不可用时回退 createSpeechRecognizer。
 * 每次 start 都新建 recognizer。
 */
@CapacitorPlugin(name = "OnDeviceSpeech")
public class OnDeviceSpeechPlugin extends Plugin {

  /**
   * Recreated by every start and set to null by destroyRecognizer; other methods use the null
   * check to tell that no session is running.
   */
  private SpeechRecognizer recognizer;
  /**
   * Intent of the current session, kept so automatic restarts reuse the same language and extras;
   * destroyRecognizer leaves it in place.
   */
  private Intent listenIntent;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * The stop call still waiting for the recognizer to finish; at most one is held, and whichever
   * of onResults, onError or finishStop runs first answers it and clears the field.
   */
  private PluginCall pendingStop;
  /**
   * Top hypothesis from the most recent non-empty partial or final result. It is reset on each
   * start, so after automatic restarts it holds the newest segment's text, not the whole
   * session's.
   */
  private String lastPartial = "";
  /**
   * uptimeMillis of the last level event, used to throttle onRmsChanged.
   */
  private long lastRmsNotify = 0;
  /**
   * True from startListening until a result, an error or destroyRecognizer; requestStop answers at
   * once when it is false.
   */
  private boolean listening = false;
  /** 用户/流程主动结束录音 */
  private boolean userStop = false;
  /**
   * Automatic restarts in the current session, reset by each successful start.
   */
  private int restartCount = 0;
  private static final int MAX_AUTO_RESTARTS = 40;

  @Override
  public void handleOnDestroy() {
    destroyRecognizer();
    super.handleOnDestroy();
  }

  /**
   * Reports availability without creating a recognizer. When a language is given, it also returns
   * a suggested localeId: Serbian becomes sr-RS if the tag mentions Cyrillic and hr-HR otherwise,
   * Bosnian becomes hr-HR, and both are flagged approximate. For example, "sr-Latn" gives hr-HR
   * approximate, "bs" gives hr-HR approximate and "EN-us" gives "en-us" exact.
   */
  @PluginMethod
  public void isAvailable(PluginCall call) {
    JSObject ret = new JSObject();
    boolean speech = SpeechRecognizer.isRecognitionAvailable(getContext());
    boolean onDevice = false;
    // isOnDeviceRecognitionAvailable exists only from API 31 (S), so older devices report false;
    // an exception also counts as false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        onDevice = SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext());
      } catch (Exception ignored) {
        onDevice = false;
      }
    }
    ret.put("speechAvailable", speech);
    ret.put("onDeviceAvailable", onDevice);
    ret.put("apiLevel", Build.VERSION.SDK_INT);
    String lang = call.getString("language", "");
    if (lang != null && !lang.trim().isEmpty()) {
      String normalized = lang.trim().toLowerCase(Locale.US);
      if (normalized.startsWith("sr")) {
        boolean approximate = true;
        String localeId = (normalized.contains("cyrl") || normalized.contains("cyr")) ? "sr-RS" : "hr-HR";
        ret.put("localeId", localeId);
        ret.put("approximate", approximate);
      } else if (normalized.startsWith("hr") || normalized.startsWith("bs")) {
        boolean approximate = normalized.startsWith("bs");
        String localeId = "hr-HR";
        ret.put("localeId", localeId);
        ret.put("approximate", approximate);
      } else {
        ret.put("localeId", normalized);
        ret.put("approximate", false);
      }
      // localeReady is JSON null rather than a boolean when an on-device recognizer exists,
      // because no per-language check is made here. It is false when there is no on-device
      // recognizer.
      if (onDevice) {
        ret.put("localeReady", JSONObject.NULL);
      } else {
        ret.put("localeReady", false);
      }
    }
    call.resolve(ret);
  }

  /**
   * Opens the voice input settings screen and falls back to the general settings screen if that
   * fails. The call is rejected only if both fail, with the second error's message.
   */
  @PluginMethod
  public void openOfflineSettings(PluginCall call) {
    try {
      Intent i = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      try {
        Intent i = new Intent(Settings.ACTION_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
      } catch (Exception e2) {
        call.reject(e2.getMessage());
      }
    }
  }

  /**
   * Posted to the main looper because SpeechRecognizer must be created and driven on the main
   * thread.
   */
  @PluginMethod
  public void start(PluginCall call) {
    main.post(new OnDeviceSpeechRunnable(this, call, 0));
  }

  @PluginMethod
  public void stop(PluginCall call) {
    main.post(new OnDeviceSpeechRunnable(this, call, 1));
  }

  /**
   * Static package-level entry points that forward to the instance's private methods.
   */
  static void runStartListening(OnDeviceSpeechPlugin plugin, PluginCall call) {
    plugin.startRecognition(call);
  }

  static void runStopListening(OnDeviceSpeechPlugin plugin, PluginCall call) {
    plugin.requestStop(call);
  }

  static void runCheckAvailable(OnDeviceSpeechPlugin plugin, PluginCall call) {
    plugin.isAvailable(call);
  }

  /**
   * Sets userStop first, so any later error or result ends the session instead of restarting it.
   * The call is kept alive in pendingStop until onResults, onError or the 2500 ms timeout in
   * finishStop answers it.
   */
  private void requestStop(PluginCall call) {
    userStop = true;
    // A stop still waiting is answered now with the last partial text, and this call waits in its
    // place.
    if (pendingStop != null) {
      JSArray earlier = new JSArray();
      if (lastPartial != null && !lastPartial.isEmpty()) earlier.put(lastPartial);
      pendingStop.resolve(new JSObject().put("matches", earlier).put("partial", lastPartial));
    }
    pendingStop = call;
    call.setKeepAlive(true);
    // With no live session there is nothing to wait for, so the call is answered at once with the
    // text the last session left.
    if (!listening || recognizer == null) {
      JSObject ret = new JSObject();
      JSArray matches = new JSArray();
      if (lastPartial != null && !lastPartial.isEmpty()) matches.put(lastPartial);
      ret.put("matches", matches);
      ret.put("partial", lastPartial);
      call.resolve(ret);
      pendingStop = null;
      return;
    }
    try {
      recognizer.stopListening();
    } catch (Exception e) {
      JSObject ret = new JSObject();
      JSArray matches = new JSArray();
      if (lastPartial != null && !lastPartial.isEmpty()) matches.put(lastPartial);
      ret.put("matches", matches);
      ret.put("partial", lastPartial);
      call.resolve(ret);
      pendingStop = null;
      destroyRecognizer();
    }
    // Answers with the last partial text after 2.5 s if the recognizer sends neither onResults nor
    // onError after stopListening.
    main.postDelayed(() -> finishStop(call), 2500);
  }

  /**
   * The identity check makes this a no-op once the call has been answered by a callback or
   * replaced by a newer stop. For example, a stop at t=0 answered by onResults at t=800 ms leaves
   * pendingStop null, so the timeout at t=2500 ms returns without resolving twice.
   */
  private void finishStop(PluginCall call) {
    if (pendingStop != call) return;
    JSObject ret = new JSObject();
    JSArray matches = new JSArray();
    if (lastPartial != null && !lastPartial.isEmpty()) matches.put(lastPartial);
    ret.put("matches", matches);
    ret.put("partial", lastPartial);
    pendingStop.resolve(ret);
    pendingStop = null;
    destroyRecognizer();
  }

  private void startRecognition(PluginCall call) {
    try {
      // Each start discards the previous recognizer and its text, so a stop returns only this
      // session's words. A stop still waiting for the previous session is answered first, with
      // that session's last text.
      if (pendingStop != null) finishStop(pendingStop);
      destroyRecognizer();
      lastPartial = "";
      listening = true;

      // A missing onDevice option counts as true; only an explicit false turns off both the
      // on-device recognizer and EXTRA_PREFER_OFFLINE. language defaults to the device locale's
      // BCP 47 tag.
      boolean onDevice = !Boolean.FALSE.equals(call.getBoolean("onDevice", true));
      String language = call.getString("language", Locale.getDefault().toLanguageTag());

      // The on-device recognizer is used only when requested, on API 31 or later, and reported
      // available; otherwise the standard recognizer is used if one exists.
      if (onDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          && SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext())) {
        recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
      } else if (SpeechRecognizer.isRecognitionAvailable(getContext())) {
        recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
      } else {
        listening = false;
        call.reject("speech recognition unavailable");
        return;
      }
      // Resets the stop flag and the restart budget for the new session, so a stop made before
      // this start no longer applies.
      userStop = false;
      restartCount = 0;

      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
      intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
      intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
      // The 20 s minimum length and the 8 s silence windows ask the recognizer to keep a segment
      // open through pauses.
      intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 20000L);
      intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 8000L);
      intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 8000L);
      if (onDevice) {
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
      }
      listenIntent = intent;

      call.setKeepAlive(true);

      recognizer.setRecognitionListener(new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
          notifyListening("started");
        }

        @Override
        public void onBeginningOfSpeech() {}

        // Sends at most one level event per 200 ms: with callbacks at t=1000, 1150 and 1210 ms,
        // only those at 1000 and 1210 are sent.
        @Override
        public void onRmsChanged(float rmsdB) {
          long now = SystemClock.uptimeMillis();
          if (now - lastRmsNotify < 200) return;
          lastRmsNotify = now;
          JSObject rms = new JSObject();
          rms.put("status", "level");
          rms.put("rms", rmsdB);
          notifyListeners("listeningState", rms);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {}

        @Override
        public void onEndOfSpeech() {}

        @Override
        public void onError(int error) {
          listening = false;
          // Once a stop is under way, any error ends the session: a waiting stop gets empty
          // matches, the last partial text and the error name from errorCode.
          if (pendingStop != null || userStop) {
            JSObject ret = new JSObject();
            ret.put("matches", new JSArray());
            ret.put("partial", lastPartial);
            ret.put("error", errorCode(error));
            if (pendingStop != null) {
              pendingStop.resolve(ret);
              pendingStop = null;
            }
            notifyListening("stopped");
            destroyRecognizer();
            return;
          }
          // These four errors count as the normal end of a segment, so listening restarts. Any
          // other error ends the session with a stopped event and answers no call.
          if (error == SpeechRecognizer.ERROR_NO_MATCH
              || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
              || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
              || error == SpeechRecognizer.ERROR_CLIENT) {
            restartListening();
            return;
          }
          notifyListening("stopped");
          destroyRecognizer();
        }

        @Override
        public void onResults(Bundle results) {
          listening = false;
          ArrayList<String> list = results != null
              ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
              : null;
          JSArray matches = new JSArray();
          if (list != null) {
            for (String m : list) matches.put(m);
            if (!list.isEmpty()) lastPartial = list.get(0);
          }
          // With a stop under way, the final result answers the waiting stop and the session ends.
          if (pendingStop != null || userStop) {
            JSObject ret = new JSObject();
            ret.put("matches", matches);
            ret.put("partial", lastPartial);
            if (pendingStop != null) {
              pendingStop.resolve(ret);
              pendingStop = null;
            }
            notifyListening("stopped");
            destroyRecognizer();
            return;
          }
          // Without a stop, a segment's final result is sent through the same partialResults event
          // as interim text, and listening restarts for the next segment.
          if (matches.length() > 0) {
            JSObject ret = new JSObject();
            ret.put("matches", matches);
            notifyListeners("partialResults", ret);
          }
          restartListening();
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
          ArrayList<String> list = partialResults != null
              ? partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
              : null;
          // Empty partial updates are ignored, so lastPartial keeps the last non-empty text.
          if (list == null || list.isEmpty()) return;
          lastPartial = list.get(0);
          JSObject ret = new JSObject();
          JSArray matches = new JSArray();
          for (String m : list) matches.put(m);
          ret.put("matches", matches);
          notifyListeners("partialResults", ret);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {}
      });

      recognizer.startListening(intent);
      JSObject ret = new JSObject();
      ret.put("ok", true);
      // onDevice in the reply is the requested flag, so it can be true even when the standard
      // recognizer was created.
      ret.put("onDevice", onDevice);
      call.resolve(ret);
    } catch (Exception e) {
      // Any exception during setup, including from the availability checks, releases the
      // recognizer and rejects start.
      listening = false;
      destroyRecognizer();
      call.reject(e.getMessage() != null ? e.getMessage() : "start failed");
    }
  }

  /**
   * Does nothing once a stop has begun or the recognizer is gone. After 40 restarts the next
   * request ends the session with a stopped event. Otherwise the next round is scheduled 200 ms
   * later on the main handler instead of starting inside the callback.
   */
  private void restartListening() {
    if (userStop || recognizer == null || listenIntent == null) return;
    if (restartCount >= MAX_AUTO_RESTARTS) {
      notifyListening("stopped");
      destroyRecognizer();
      return;
    }
    restartCount++;
    main.postDelayed(new PluginCleanupTask(this, 1), 200);
  }

  static void beginListening(OnDeviceSpeechPlugin plugin) {
    // Repeats restartListening's checks because a stop or destroy can happen during the delay. It
    // reuses the same recognizer and intent, and a failed start ends the session.
    if (plugin.userStop || plugin.recognizer == null || plugin.listenIntent == null) return;
    try {
      plugin.listening = true;
      plugin.recognizer.startListening(plugin.listenIntent);
    } catch (Exception e) {
      plugin.notifyListening("stopped");
      plugin.destroyRecognizer();
    }
  }

  private void destroyRecognizer() {
    listening = false;
    if (recognizer != null) {
      // cancel runs before destroy, and each is wrapped so a failing step does not stop the field
      // from being cleared.
      try { recognizer.cancel(); } catch (Exception ignored) {}
      try { recognizer.destroy(); } catch (Exception ignored) {}
      recognizer = null;
    }
  }

  private void notifyListening(String status) {
    JSObject data = new JSObject();
    data.put("status", status);
    notifyListeners("listeningState", data);
  }

  /**
   * Maps recognizer error codes to the short names returned with a stop; unlisted codes become
   * "error_" plus the number, e.g. 99 gives "error_99".
   */
  private String errorCode(int error) {
    switch (error) {
      case SpeechRecognizer.ERROR_AUDIO: return "audio";
      case SpeechRecognizer.ERROR_CLIENT: return "client";
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "permission";
      case SpeechRecognizer.ERROR_NETWORK: return "network";
      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "network_timeout";
      case SpeechRecognizer.ERROR_NO_MATCH: return "no_match";
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "busy";
      case SpeechRecognizer.ERROR_SERVER: return "server";
      case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "speech_timeout";
      default: return "error_" + error;
    }
  }
}
