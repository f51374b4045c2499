// Stand-in for Vosk's org.vosk.android.SpeechService (Vosk's jar is not usable here; see
// org.vosk.Model): reads the microphone through android.media.AudioRecord (16-bit mono) on its own
// thread, feeds every buffer to the Recognizer and posts the results to the listener on the main
// thread: onResult when the recognizer ends an utterance, else onPartialResult; onFinalResult once
// stop() has ended the reading. Reading keeps the pace of real time, as a device's microphone does
// (a host's AudioRecord may answer at once).
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.vosk.Recognizer;

public class SpeechService {

    private final Recognizer recognizer;
    private final AudioRecord recorder;
    private final int bufferSize;
    private final float sampleRate;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Thread thread;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        this.bufferSize = Math.round(sampleRate * 0.2f);
        this.sampleRate = sampleRate;
        this.recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, (int) sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            throw new IOException("the microphone cannot be opened");
        }
    }

    public boolean startListening(RecognitionListener listener) {
        if (thread != null) return false;
        thread = new Thread(() -> read(listener), "vosk-speech");
        thread.start();
        return true;
    }

    private void read(RecognitionListener listener) {
        recorder.startRecording();
        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
            recorder.stop();
            main.post(() -> listener.onError(new IOException("the microphone does not record")));
            return;
        }
        short[] buffer = new short[bufferSize];
        long started = System.nanoTime();
        long samples = 0;
        while (!Thread.currentThread().isInterrupted()) {
            int n = recorder.read(buffer, 0, buffer.length);
            samples += n > 0 ? n : bufferSize;
            long ahead = (long) (samples * 1000 / sampleRate) - (System.nanoTime() - started) / 1_000_000;
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (n < 0) {
                main.post(() -> listener.onError(new IOException("reading the microphone failed: " + n)));
                break;
            }
            if (recognizer.acceptWaveForm(buffer, n)) {
                String result = recognizer.getResult();
                main.post(() -> listener.onResult(result));
            } else {
                String partial = recognizer.getPartialResult();
                main.post(() -> listener.onPartialResult(partial));
            }
        }
        recorder.stop();
        String last = recognizer.getFinalResult();
        main.post(() -> listener.onFinalResult(last));
    }

    /** Ends the reading; the listener then gets onFinalResult. */
    public boolean stop() {
        if (thread == null) return false;
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        return true;
    }

    public void shutdown() {
        stop();
        recorder.release();
    }
}
