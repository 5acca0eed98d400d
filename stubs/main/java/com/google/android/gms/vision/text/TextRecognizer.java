// Stand-in for the Vision text recogniser (not served): it reads the frame's text with Debian's
// tesseract program (packages tesseract-ocr and tesseract-ocr-eng), one TextBlock a paragraph.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TextRecognizer {
    static final String PROGRAM = "tesseract";
    private final File workDir;

    private TextRecognizer(Context context) {
        workDir = context.getCacheDir();
    }

    /** False when the tesseract program cannot be run. */
    public boolean isOperational() {
        try {
            // Operational here means the program starts and exits 0 on --version; the real
            // recogniser instead reports whether its native dependencies are ready on the device.
            Process process = new ProcessBuilder(PROGRAM, "--version").redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** The frame's paragraphs (parted by blank lines) in order, trimmed; none for an image without text. */
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        File image = null;
        try {
            image = File.createTempFile("frame", ".png", workDir);
            try (FileOutputStream out = new FileOutputStream(image)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder(PROGRAM, image.getPath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            // Blocks come only from blank-line splits of the plain text, with no layout analysis
            // or positions as the real recogniser gives.
            for (String paragraph : text.split("\\n\\s*\\n")) {
                String value = paragraph.trim();
                if (!value.isEmpty())
                    blocks.append(blocks.size(), new TextBlock(value));
            }
        } catch (IOException e) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (image != null)
                image.delete();
        }
        return blocks;
    }

    /** Nothing is held between detect calls, so there is nothing to free. */
    public void release() {
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public TextRecognizer build() {
            return new TextRecognizer(context);
        }
    }
}
