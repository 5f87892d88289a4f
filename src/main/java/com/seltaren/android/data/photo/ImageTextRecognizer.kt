package com.seltaren.android.data.photo

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * On-device OCR with ML Kit's bundled text recognizer.
 *
 * Only the Latin-script model is used: ML Kit's Japanese and Chinese recognisers are not served
 * by the package registry this app is built from.
 */
class ImageTextRecognizer {

    private val client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    /** All text found in [bitmap], one recognised line per line; blank when there is none. */
    suspend fun recognize(bitmap: Bitmap): String = suspendCancellableCoroutine { cont ->
        // Listeners run where ML Kit finishes (a direct executor) rather than on the main thread,
        // so a caller that holds the main thread still gets its answer.
        client.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener(Runnable::run) { text -> cont.resume(text.text) }
            .addOnFailureListener(Runnable::run) { e -> cont.resumeWithException(e) }
    }

    fun close() {
        client.close()
    }
}
