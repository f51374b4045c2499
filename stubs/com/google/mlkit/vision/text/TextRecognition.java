// Stand-in for ML Kit's TextRecognition entry point (the ML Kit engines are not served). Both
// option sets get the same stand-in recognizer (see TextRecognizer).
package com.google.mlkit.vision.text;

public final class TextRecognition {

    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer();
    }
}
