// Stand-in for Vosk's org.vosk.Recognizer (no acoustic model is served; see Model). Its decoding is
// plain and computed from the samples: audio is cut into 10 ms frames; a frame is voiced when its RMS
// is above 1/50 of full scale; a voiced stretch ended by 100 ms of quiet is one word, looked up in the
// model's words by id = round(pitch / 100 Hz), the pitch counted from zero crossings. 300 ms of quiet
// after a word ends the utterance: acceptWaveForm then returns true and getResult hands it over.
// Results are Vosk-style JSON: {"text": "..."} and {"partial": "..."}.
package org.vosk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Recognizer implements AutoCloseable {

    private final Model model;
    private final int frameLen;
    private final float sampleRate;
    private final List<String> utterance = new ArrayList<>();
    private String done = "";
    private double frameEnergy;
    private int framePos;
    private int frameCrossings;
    private short lastSample;
    private int voicedFrames;
    private int crossings;
    private int quietFrames;

    public Recognizer(Model model, float sampleRate) {
        this.model = model;
        this.sampleRate = sampleRate;
        this.frameLen = Math.max(1, (int) (sampleRate / 100));
    }

    /** PCM 16-bit little endian bytes. */
    public boolean acceptWaveForm(byte[] data, int len) {
        boolean endpoint = false;
        for (int i = 0; i + 1 < len; i += 2) {
            endpoint |= accept((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
        }
        return endpoint;
    }

    public boolean acceptWaveForm(short[] data, int len) {
        boolean endpoint = false;
        for (int i = 0; i < len; i++) {
            endpoint |= accept(data[i]);
        }
        return endpoint;
    }

    private boolean accept(short s) {
        frameEnergy += (double) s * s;
        if ((s >= 0) != (lastSample >= 0)) frameCrossings++;
        lastSample = s;
        if (++framePos < frameLen) return false;
        boolean voiced = Math.sqrt(frameEnergy / frameLen) > 32768.0 / 50;
        int frameZc = frameCrossings;
        framePos = 0;
        frameEnergy = 0;
        frameCrossings = 0;
        if (voiced) {
            voicedFrames++;
            crossings += frameZc;
            quietFrames = 0;
            return false;
        }
        quietFrames++;
        if (voicedFrames > 0 && quietFrames >= 10) {
            endWord();
        }
        if (!utterance.isEmpty() && quietFrames >= 30) {
            done = String.join(" ", utterance);
            utterance.clear();
            return true;
        }
        return false;
    }

    private void endWord() {
        double pitch = crossings / 2.0 / (voicedFrames * frameLen / sampleRate);
        String word = model.words.get((int) Math.round(pitch / 100));
        if (word != null) utterance.add(word);
        voicedFrames = 0;
        crossings = 0;
    }

    public String getResult() {
        String text = done;
        done = "";
        return json("text", text);
    }

    public String getPartialResult() {
        return json("partial", String.join(" ", utterance));
    }

    public String getFinalResult() {
        if (voicedFrames > 0) endWord();
        String text = String.join(" ", utterance);
        if (!done.isEmpty()) text = text.isEmpty() ? done : done + " " + text;
        utterance.clear();
        done = "";
        return json("text", text);
    }

    private static String json(String key, String value) {
        try {
            return new JSONObject().put(key, value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        utterance.clear();
    }
}
