/*
 * Parses a WAV file into its PCM bytes, sample rate and channel count so its playback length can
 * be computed. read walks RIFF chunks from offset 12, taking the format from the fmt chunk and
 * stopping at the first data chunk. Without a data chunk it takes everything after a 44-byte
 * header. Non-positive format values become 22050 Hz mono.
 */
package com.seltaren.android.data.photo

import java.io.File
import java.io.IOException

/** A decoded WAV: raw PCM16 [pcm] bytes plus its [sampleRate] and channel count. */
data class WavAudio(val pcm: ByteArray, val sampleRate: Int, val channels: Int) {

    /** Milliseconds of playback for this PCM buffer. */
    val durationMs: Long
        get() = if (sampleRate <= 0 || channels <= 0) {
            0L
        } else {
            // Two bytes per sample per channel, so 88,200 bytes at 22,050 Hz mono give 88,200,000
            // / 44,100 = 2,000 ms.
            pcm.size.toLong() * 1_000L / (sampleRate.toLong() * channels * 2L)
        }

    companion object {
        /** Reads a WAV [file] (walks RIFF chunks for fmt + data). */
        @Throws(IOException::class)
        fun read(file: File): WavAudio {
            require(file.exists() && file.length() > 44) { "TTS audio is missing" }
            val bytes = file.readBytes()
            var sampleRate = 22050
            var channels = 1
            // Without a data chunk, assume the canonical 44-byte header.
            var dataOffset = 44
            var dataLength = bytes.size - 44
            var pos = 12 // skip "RIFF<size>WAVE"
            while (pos + 8 <= bytes.size) {
                val id = String(bytes, pos, 4, Charsets.US_ASCII)
                val size = littleEndianInt(bytes, pos + 4)
                when (id) {
                    "fmt " -> {
                        // The format code sits at +8, so channels is at +10 and sample rate at
                        // +12. Bits per sample is not read.
                        channels = littleEndianShort(bytes, pos + 10)
                        sampleRate = littleEndianInt(bytes, pos + 12)
                    }
                    "data" -> {
                        dataOffset = pos + 8
                        // Clamps a declared length that runs past the end of a truncated file.
                        dataLength = minOf(size, bytes.size - dataOffset)
                        break
                    }
                }
                // RIFF pads odd-sized chunks with one byte, so a 17-byte chunk advances pos by 26.
                pos += 8 + size + (size % 2)
            }
            require(dataOffset in bytes.indices) { "WAV has no data chunk" }
            return WavAudio(
                pcm = bytes.copyOfRange(dataOffset, dataOffset + dataLength),
                sampleRate = sampleRate.takeIf { it > 0 } ?: 22050,
                channels = channels.takeIf { it > 0 } ?: 1,
            )
        }

        private fun littleEndianInt(bytes: ByteArray, o: Int) =
            (bytes[o].toInt() and 0xff) or ((bytes[o + 1].toInt() and 0xff) shl 8) or
                ((bytes[o + 2].toInt() and 0xff) shl 16) or ((bytes[o + 3].toInt() and 0xff) shl 24)

        private fun littleEndianShort(bytes: ByteArray, o: Int) =
            (bytes[o].toInt() and 0xff) or ((bytes[o + 1].toInt() and 0xff) shl 8)
    }
}
