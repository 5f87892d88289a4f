/*
 * Stands in for ML Kit text recognition (com.google.mlkit:text-recognition 16.0.1) on the JVM, in the tests
 * and the start only, never in the app: ML Kit's recogniser is native Android code. Only the classes and calls
 * that ImageTextRecognizer makes are here, under ML Kit's names; TextRecognition hands the recognition itself
 * to Debian's tesseract command (packages tesseract-ocr, tesseract-ocr-eng).
 */
package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

/** Stands in for ML Kit's Latin-script options. */
public class TextRecognizerOptions implements TextRecognizerOptionsInterface {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}
