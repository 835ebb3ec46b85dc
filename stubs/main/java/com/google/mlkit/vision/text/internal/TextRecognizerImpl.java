// Stand-in for ML Kit's text recognizer (text-recognition runs a native OCR engine, not on this
// JVM). OCR can't be had here: every image gives an empty Text, with no blocks. The document flow
// then reaches capture by its own fallbacks (too few text lines lower the bar, then manual capture).
package com.google.mlkit.vision.text.internal;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.sdkinternal.MLTask;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.MobileVisionBase;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

import java.util.Collections;
import java.util.concurrent.Executor;

public class TextRecognizerImpl extends MobileVisionBase<Text> implements TextRecognizer {
    public TextRecognizerImpl(Executor executor) {
        super(new RecognitionTask(), executor);
    }

    @Override
    public Task<Text> process(InputImage image) {
        return processBase(image);
    }

    static final class RecognitionTask extends MLTask<Text, InputImage> {
        @Override
        public void load() {
        }

        @Override
        protected void release() {
        }

        @Override
        public Text run(InputImage image) {
            return new Text("", Collections.emptyList());
        }
    }
}
