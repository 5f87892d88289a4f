/*
 * Checks WavAudio.read against WAV files built by wav(). The builder writes a RIFF header, a PCM16
 * fmt chunk and then the given chunks, padding odd-sized bodies. The tests check that the reader
 * skips chunks ahead of data and that it still finds samples when no data chunk exists.
 */
package com.seltaren.android.data.photo

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class WavAudioTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun skipsChunksBeforeData() {
        // 64,000 bytes at 16 kHz, stereo, 16-bit: 16,000 × 2 × 2 = 64,000 bytes a second, giving
        // the 1,000 ms checked below.
        val pcm = ByteArray(64_000) { it.toByte() }
        // An odd-sized LIST chunk is padded to an even length, as RIFF requires.
        val audio = WavAudio.read(wav(16_000, 2, "LIST" to ByteArray(5) { 7 }, "data" to pcm))

        assertEquals(16_000, audio.sampleRate)
        assertEquals(2, audio.channels)
        assertArrayEquals(pcm, audio.pcm)
        assertEquals(1_000L, audio.durationMs)
    }

    @Test
    fun withoutDataChunkReadsSamplesAfterCanonicalHeader() {
        val samples = ByteArray(100) { (it * 3).toByte() }
        // With no data chunk, reading starts at the canonical 44-byte offset: 12 (RIFF header) +
        // 24 (fmt chunk) + 8 (this chunk's header). That is exactly where the fact chunk's 100
        // bytes begin.
        val audio = WavAudio.read(wav(22_050, 1, "fact" to samples))

        assertEquals(22_050, audio.sampleRate)
        assertArrayEquals(samples, audio.pcm)
    }

    /** A PCM16 RIFF/WAVE file: its fmt chunk, then [chunks] as (id, body). */
    private fun wav(sampleRate: Int, channels: Int, vararg chunks: Pair<String, ByteArray>): File {
        val body = ByteArrayOutputStream()
        fun chunk(id: String, data: ByteArray) {
            body.write(id.toByteArray())
            // The size field holds the unpadded length; the pad byte below is not counted.
            body.write(le(4).putInt(data.size).array())
            body.write(data)
            if (data.size % 2 == 1) body.write(0)
        }
        chunk(
            "fmt ",
            le(16).putShort(1).putShort(channels.toShort()).putInt(sampleRate).putInt(sampleRate * channels * 2)
                .putShort((channels * 2).toShort()).putShort(16).array(),
        )
        chunks.forEach { (id, data) -> chunk(id, data) }
        // The RIFF size covers "WAVE" (4 bytes) plus every chunk after it.
        val riff = "RIFF".toByteArray() + le(4).putInt(4 + body.size()).array() + "WAVE".toByteArray()
        return folder.newFile().apply { writeBytes(riff + body.toByteArray()) }
    }

    /**
     * RIFF stores its numbers little-endian.
     */
    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
}
