package com.seltaren.android.data.photo

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * On-device text-to-speech: Android's `TextToSpeech` synthesizes to a WAV file.
 * `synthesizeToFile` requires the engine to be initialised; if it is unavailable or synthesis
 * fails, we degrade to a silent WAV of a sensible length rather than failing.
 */
class SpeechSynthesizer(private val context: Context) {

    private var engine: TextToSpeech? = null
    private val ready: CompletableDeferred<Boolean> = CompletableDeferred()

    private suspend fun ensureEngine(): TextToSpeech? {
        if (engine == null) {
            // The init callback completes ready once with whether the engine came up; later calls
            // reuse this engine and await the same result.
            engine = TextToSpeech(context.applicationContext) { status ->
                if (!ready.isCompleted) ready.complete(status == TextToSpeech.SUCCESS)
            }
        }
        // Waits at most 20 s for initialisation; an engine that reported failure or never reported
        // yields null, which callers turn into silence.
        val ok = withTimeoutOrNull(20_000) { ready.await() } ?: false
        return if (ok) engine else null
    }

    /** Synthesises [text] in [languageTag] to [output] (WAV). Returns [output]. */
    suspend fun synthesize(text: String, languageTag: String, output: File): File =
        withContext(Dispatchers.IO) {
            // Blank text gets 1.5 s of silence without creating the engine.
            if (text.isBlank()) return@withContext writeSilence(output, durationMs = 1_500)
            val tts = ensureEngine() ?: return@withContext writeSilence(output, durationMs = 2_000)

            val locale = localeFor(languageTag)
            // If the locale cannot be set, synthesis goes ahead with the engine's current
            // language.
            runCatching { tts.language = locale }

            val done = CompletableDeferred<Boolean>()
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) { done.complete(true) }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) { done.complete(false) }
                override fun onError(utteranceId: String?, errorCode: Int) { done.complete(false) }
            })

            val utteranceId = "seltaren-${UUID.randomUUID()}"
            @Suppress("DEPRECATION")
            val result = tts.synthesizeToFile(text, null, output, utteranceId)
            if (result != TextToSpeech.SUCCESS) {
                return@withContext writeSilence(output, durationMs = 2_000)
            }
            // Wait for the utterance callback so the file is fully written before we read it back.
            val ok = runCatching { withTimeout(60_000) { done.await() } }.getOrDefault(false)
            // A file of 44 bytes or less holds at most a WAV header and no samples, so it is
            // treated like a failure and replaced with silence.
            if (!ok || !output.exists() || output.length() <= 44) {
                writeSilence(output, durationMs = 2_000)
            } else {
                output
            }
        }

    fun shutdown() {
        runCatching {
            engine?.stop()
            engine?.shutdown()
        }
        engine = null
    }

    private fun localeFor(tag: String): Locale = when {
        tag.startsWith("ja") -> Locale.JAPANESE
        tag.startsWith("zh") -> Locale.SIMPLIFIED_CHINESE
        tag.startsWith("ko") -> Locale.KOREAN
        else -> Locale.ENGLISH
    }

    /** A 16-bit PCM mono 22.05kHz WAV of silence — the fallback when the engine can't speak. */
    private fun writeSilence(output: File, durationMs: Int): File {
        val sampleRate = 22_050
        // At 22_050 Hz mono PCM16, 2_000 ms gives 44_100 samples and 88_200 data bytes.
        val numSamples = sampleRate * durationMs / 1000
        val pcmBytes = numSamples * 2
        val header = ByteArray(44)
        fun putInt(o: Int, v: Int) { header[o] = (v and 0xff).toByte(); header[o + 1] = (v shr 8 and 0xff).toByte(); header[o + 2] = (v shr 16 and 0xff).toByte(); header[o + 3] = (v shr 24 and 0xff).toByte() }
        fun putShort(o: Int, v: Int) { header[o] = (v and 0xff).toByte(); header[o + 1] = (v shr 8 and 0xff).toByte() }
        fun putAscii(o: Int, s: String) { s.toByteArray(Charsets.US_ASCII).copyInto(header, o) }
        // The RIFF size counts everything after its own 8 bytes: 36 more header bytes plus the PCM
        // data.
        putAscii(0, "RIFF"); putInt(4, 36 + pcmBytes); putAscii(8, "WAVE")
        putAscii(12, "fmt "); putInt(16, 16); putShort(20, 1); putShort(22, 1)
        putInt(24, sampleRate); putInt(28, sampleRate * 2); putShort(32, 2); putShort(34, 16)
        putAscii(36, "data"); putInt(40, pcmBytes)
        if (output.parentFile?.exists() == false) output.parentFile?.mkdirs()
        FileOutputStream(output).use { it.write(header); it.write(ByteArray(pcmBytes)) }
        return output
    }
}
