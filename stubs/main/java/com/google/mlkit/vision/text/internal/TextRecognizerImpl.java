// Stand-in for ML Kit's text recognizer (text-recognition runs a native OCR engine, not on this
// JVM). It hands on to Debian's tesseract: the image is read upright (PixelRegion.Upright), saved as
// a grey PNG at its own size and read by `tesseract <png> stdout --psm 4 tsv` (one column, lines
// across only, as the document processor expects: by default tesseract turns sideways lines and
// reads them too). Words with the same block, paragraph and line number make a line, the lines of
// one block number a block, and the text is the lines joined by newlines. A missing or failing
// tesseract fails the task with an MlKitException.
package com.google.mlkit.vision.text.internal;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.MLTask;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.MobileVisionBase;
import com.google.mlkit.vision.common.internal.PixelRegion;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import javax.imageio.ImageIO;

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
        public Text run(InputImage image) throws MlKitException {
            PixelRegion.Upright upright = new PixelRegion.Upright(image);
            BufferedImage grey = new BufferedImage(upright.width, upright.height, BufferedImage.TYPE_BYTE_GRAY);
            byte[] pixels = ((DataBufferByte) grey.getRaster().getDataBuffer()).getData();
            for (int uy = 0; uy < upright.height; uy++) {
                for (int ux = 0; ux < upright.width; ux++) {
                    pixels[uy * upright.width + ux] = (byte) upright.luma(ux, uy);
                }
            }
            String tsv;
            File png = null;
            try {
                png = File.createTempFile("text", ".png");
                ImageIO.write(grey, "png", png);
                ProcessBuilder builder = new ProcessBuilder("tesseract", png.getPath(), "stdout", "--psm", "4", "tsv")
                        .redirectError(ProcessBuilder.Redirect.DISCARD);
                builder.environment().put("OMP_THREAD_LIMIT", "1");
                Process tesseract = builder.start();
                try (InputStream out = tesseract.getInputStream()) {
                    tsv = new String(out.readAllBytes(), StandardCharsets.UTF_8);
                }
                int exit = tesseract.waitFor();
                if (exit != 0) throw new MlKitException("tesseract failed with exit code " + exit, MlKitException.INTERNAL);
            } catch (IOException e) {
                throw new MlKitException("tesseract could not be run: " + e.getMessage(), MlKitException.UNAVAILABLE);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new MlKitException("Text recognition was interrupted", MlKitException.CANCELLED);
            } finally {
                if (png != null) png.delete();
            }
            return parse(tsv);
        }

        /** Columns: level, page, block, paragraph, line, word, left, top, width, height, confidence, text. */
        private static Text parse(String tsv) {
            // block number -> (paragraph and line number -> the line's words)
            Map<String, Map<String, StringBuilder>> blocks = new LinkedHashMap<>();
            String[] rows = tsv.split("\n");
            for (int i = 1; i < rows.length; i++) {
                String[] cells = rows[i].split("\t", -1);
                if (cells.length < 12 || !"5".equals(cells[0]) || cells[11].trim().isEmpty()) continue;
                StringBuilder words = blocks.computeIfAbsent(cells[2], block -> new LinkedHashMap<>())
                        .computeIfAbsent(cells[3] + " " + cells[4], line -> new StringBuilder());
                if (words.length() > 0) words.append(' ');
                words.append(cells[11].trim());
            }
            List<String> texts = new ArrayList<>();
            List<Text.TextBlock> textBlocks = new ArrayList<>();
            for (Map<String, StringBuilder> block : blocks.values()) {
                List<Text.Line> lines = new ArrayList<>();
                for (StringBuilder words : block.values()) {
                    lines.add(new Text.Line(words.toString()));
                    texts.add(words.toString());
                }
                textBlocks.add(new Text.TextBlock(lines));
            }
            return new Text(String.join("\n", texts), textBlocks);
        }
    }
}
