// Stand-in for ML Kit's text recognizer options type (the ML Kit engines are not served).
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
}
