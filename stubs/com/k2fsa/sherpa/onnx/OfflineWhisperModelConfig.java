// Stand-in for sherpa-onnx's OfflineWhisperModelConfig (its JNI library is not served): the one
// constructor the app's compiled call uses, eight settings then Kotlin's default-argument mask and
// marker (a set bit i leaves setting i at its default). The stand-in recognizer reads encoder and
// decoder; the rest is carried.
package com.k2fsa.sherpa.onnx;

public class OfflineWhisperModelConfig {

    final String encoder;
    final String decoder;
    final String language;
    final String task;

    public OfflineWhisperModelConfig(String encoder, String decoder, String language, String task,
            int tailPaddings, boolean tokenTimestamps, boolean segmentTimestamps, Object unused,
            int defaultsMask, Object defaultsMarker) {
        this.encoder = (defaultsMask & 1) != 0 ? "" : encoder;
        this.decoder = (defaultsMask & 2) != 0 ? "" : decoder;
        this.language = (defaultsMask & 4) != 0 ? "en" : language;
        this.task = (defaultsMask & 8) != 0 ? "transcribe" : task;
    }
}
