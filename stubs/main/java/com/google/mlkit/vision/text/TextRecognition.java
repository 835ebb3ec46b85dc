// Stand-in for ML Kit's TextRecognition (text-recognition runs a native engine, not on this JVM):
// gives the recognizer that reads text with tesseract (see internal/TextRecognizerImpl).
package com.google.mlkit.vision.text;

import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.text.internal.TextRecognizerImpl;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizerImpl(MlKitContext.getInstance().get(ExecutorSelector.class).getExecutorToUse(null));
    }
}
