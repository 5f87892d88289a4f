/*
 * Stands in for ML Kit text recognition (com.google.mlkit:text-recognition 16.0.1) on the JVM, in the tests
 * and the start only, never in the app: ML Kit's recogniser is native Android code. Only the classes and calls
 * that ImageTextRecognizer makes are here, under ML Kit's names; TextRecognition hands the recognition itself
 * to Debian's tesseract command (packages tesseract-ocr, tesseract-ocr-eng).
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/** Stands in for ML Kit's TextRecognition: its recognisers run tesseract. */
public class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        // Latin is the only script whose ML Kit recogniser the app is built with.
        if (!(options instanceof TextRecognizerOptions)) {
            throw new IllegalArgumentException("No recogniser for " + options);
        }
        return new Tesseract("eng");
    }

    /** Recognises on a thread of its own, as ML Kit does, and completes the task from there. */
    private static final class Tesseract implements TextRecognizer {
        private final String language;
        private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "tesseract");
            thread.setDaemon(true);
            return thread;
        });

        Tesseract(String language) {
            this.language = language;
        }

        @Override
        public Task<Text> process(InputImage image) {
            TaskCompletionSource<Text> result = new TaskCompletionSource<>();
            executor.execute(() -> {
                try {
                    result.setResult(new Text(recognize(image.getBitmapInternal())));
                } catch (Exception e) {
                    result.setException(e);
                }
            });
            return result.getTask();
        }

        /** The bitmap's pixels go to tesseract as a PNG; its lines come back without the blank ones. */
        private String recognize(Bitmap bitmap) throws IOException, InterruptedException {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, width, height, argb, 0, width);
            File png = File.createTempFile("ocr", ".png");
            try {
                ImageIO.write(image, "png", png);
                Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", language).start();
                String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
                if (process.waitFor() != 0) throw new IOException("tesseract failed: " + err.trim());
                return out.lines().map(String::trim).filter(line -> !line.isEmpty()).collect(Collectors.joining("\n"));
            } finally {
                png.delete();
            }
        }

        @Override
        public void close() {
            executor.shutdown();
        }
    }
}
