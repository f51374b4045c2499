// Stand-in for Vosk's org.vosk.android.RecognitionListener (Vosk's jar is not usable here; see
// org.vosk.Model): the callbacks SpeechService makes, on the main thread, with Vosk-style JSON.
package org.vosk.android;

public interface RecognitionListener {

    void onPartialResult(String hypothesis);

    void onResult(String hypothesis);

    void onFinalResult(String hypothesis);

    void onError(Exception exception);
}
