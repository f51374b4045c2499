// Stand-in for sherpa-onnx's OfflineRecognizerConfig (its JNI library is not served): the one
// constructor the app's compiled call uses: 11 settings (slot 1 the model config; the others are
// features, language model, decoding options, unused here), then Kotlin's default-argument mask and
// marker (a set bit i leaves setting i at its default).
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerConfig {

    final OfflineModelConfig modelConfig;

    public OfflineRecognizerConfig(Object featConfig, OfflineModelConfig modelConfig, Object s2, Object s3,
            int s4, String s5, float s6, Object s7, Object s8, float s9, Object s10,
            int defaultsMask, Object defaultsMarker) {
        this.modelConfig = (defaultsMask & 2) != 0 ? null : modelConfig;
    }
}
