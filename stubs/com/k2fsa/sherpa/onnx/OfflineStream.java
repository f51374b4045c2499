// Stand-in for sherpa-onnx's OfflineStream (its JNI library is not served): collects the samples
// handed to it for OfflineRecognizer.decode.
package com.k2fsa.sherpa.onnx;

public class OfflineStream {

    float[] samples = new float[0];
    int sampleRate = 16000;
    String text = "";

    public void acceptWaveform(float[] more, int sampleRate) {
        float[] all = new float[samples.length + more.length];
        System.arraycopy(samples, 0, all, 0, samples.length);
        System.arraycopy(more, 0, all, samples.length, more.length);
        this.samples = all;
        this.sampleRate = sampleRate;
    }

    public void release() {
        samples = new float[0];
    }
}
