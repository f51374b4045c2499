// Stand-in for sherpa-onnx's OfflineRecognizer (its JNI library and models are not served).
// Like the real one it works only once sherpa-onnx's JNI library is in the process: it looks for
// libsherpa-onnx-jni.so among the mapped objects in /proc/self/maps (the app maps it with
// SherpaNativeLoader's System.load) and fails as a missing native method would otherwise.
// Decoding is plain and computed from the samples: 10 ms frames, voiced when RMS is above 1/50 of
// full scale; a voiced stretch ended by 100 ms of quiet is one token, id = round(pitch / 100 Hz) with
// the pitch counted from zero crossings; the tokens file (needed beside encoder and decoder) lists
// "base64(token) id" lines and the text is the decoded tokens joined.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class OfflineRecognizer {

    private final Map<Integer, String> tokens = new HashMap<>();

    public OfflineRecognizer(AssetManager assetManager, OfflineRecognizerConfig config) {
        String maps;
        try {
            maps = new String(Files.readAllBytes(Paths.get("/proc/self/maps")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            maps = "";
        }
        if (!maps.contains("/libsherpa-onnx-jni.so")) {
            throw new UnsatisfiedLinkError("libsherpa-onnx-jni.so is not loaded");
        }
        OfflineModelConfig model = config.modelConfig;
        if (model == null || model.whisper == null || !new File(model.whisper.encoder).isFile()
                || !new File(model.whisper.decoder).isFile()) {
            throw new IllegalArgumentException("whisper encoder/decoder missing");
        }
        try {
            for (String line : Files.readAllLines(Paths.get(model.tokens), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2) {
                    tokens.put(Integer.parseInt(parts[1]),
                            new String(Base64.getDecoder().decode(parts[0]), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("bad tokens file " + model.tokens, e);
        }
    }

    public OfflineStream createStream() {
        return new OfflineStream();
    }

    public void decode(OfflineStream stream) {
        int frameLen = Math.max(1, stream.sampleRate / 100);
        StringBuilder text = new StringBuilder();
        int voiced = 0;
        int crossings = 0;
        int quiet = 0;
        float last = 0;
        for (int f = 0; f + frameLen <= stream.samples.length + frameLen; f += frameLen) {
            double energy = 0;
            int zc = 0;
            int end = Math.min(f + frameLen, stream.samples.length);
            for (int i = f; i < end; i++) {
                float s = stream.samples[i];
                energy += s * s;
                if ((s >= 0) != (last >= 0)) zc++;
                last = s;
            }
            if (end - f == frameLen && Math.sqrt(energy / frameLen) > 1.0 / 50) {
                voiced++;
                crossings += zc;
                quiet = 0;
            } else if (voiced > 0 && (++quiet >= 10 || end - f < frameLen)) {
                double pitch = crossings / 2.0 / (voiced * frameLen / (double) stream.sampleRate);
                String token = tokens.get((int) Math.round(pitch / 100));
                if (token != null) text.append(token);
                voiced = 0;
                crossings = 0;
            }
        }
        stream.text = text.toString();
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        return new OfflineRecognizerResult(stream.text);
    }

    public void release() {
        tokens.clear();
    }
}
