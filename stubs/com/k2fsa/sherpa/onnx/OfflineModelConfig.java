// Stand-in for sherpa-onnx's OfflineModelConfig (its JNI library is not served): the one constructor
// the app's compiled call uses: 25 settings (slot 2 the Whisper model, 18 threads, 19 debug,
// 20 provider, 21 model type, 22 tokens file; the other slots are other model families, unused
// here), then Kotlin's default-argument mask and marker (a set bit i leaves setting i at its default).
package com.k2fsa.sherpa.onnx;

public class OfflineModelConfig {

    final OfflineWhisperModelConfig whisper;
    final String modelType;
    final String tokens;

    public OfflineModelConfig(Object s0, Object s1, OfflineWhisperModelConfig whisper,
            Object s3, Object s4, Object s5, Object s6, Object s7, Object s8, Object s9, Object s10,
            Object s11, Object s12, Object s13, Object s14, Object s15, Object s16, Object s17,
            int numThreads, boolean debug, String provider, String modelType, String tokens,
            Object s23, Object s24, int defaultsMask, Object defaultsMarker) {
        this.whisper = (defaultsMask & (1 << 2)) != 0 ? null : whisper;
        this.modelType = (defaultsMask & (1 << 21)) != 0 ? "" : modelType;
        this.tokens = (defaultsMask & (1 << 22)) != 0 ? "" : tokens;
    }
}
