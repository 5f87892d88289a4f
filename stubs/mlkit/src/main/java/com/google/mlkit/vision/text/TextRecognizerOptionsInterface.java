/*
 * Stands in for ML Kit text recognition (com.google.mlkit:text-recognition 16.0.1) on the JVM, in the tests
 * and the start only, never in the app: ML Kit's recogniser is native Android code. Only the classes and calls
 * that ImageTextRecognizer makes are here, under ML Kit's names; TextRecognition hands the recognition itself
 * to Debian's tesseract command (packages tesseract-ocr, tesseract-ocr-eng).
 */
package com.google.mlkit.vision.text;

/** Stands in for ML Kit's options interface: which script a recogniser reads. */
public interface TextRecognizerOptionsInterface {}
