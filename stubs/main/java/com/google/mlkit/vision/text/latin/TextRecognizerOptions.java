// Stand-in for ML Kit's Latin TextRecognizerOptions (text-recognition runs a native engine, not on
// this JVM): the default options, which hold nothing here.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
