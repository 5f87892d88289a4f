/*
 * Stands in for ML Kit text recognition (com.google.mlkit:text-recognition 16.0.1) on the JVM, in the tests
 * and the start only, never in the app: ML Kit's recogniser is native Android code. Only the classes and calls
 * that ImageTextRecognizer makes are here, under ML Kit's names; TextRecognition hands the recognition itself
 * to Debian's tesseract command (packages tesseract-ocr, tesseract-ocr-eng).
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** Stands in for ML Kit's InputImage: an upright bitmap to recognise. */
public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // tesseract reads the pixels as they are; ML Kit would turn the image first.
        if (rotationDegrees != 0) throw new UnsupportedOperationException("Only upright images are recognised here");
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
