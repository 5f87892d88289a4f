package com.seltaren.android.data.cloud

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the audio track of a video into an MP4 (.m4a) file sample by sample, without decoding,
 * so the upload is only the audio and costs no encoder time. Works for the AAC audio that phone
 * videos carry; a codec MP4 cannot hold makes the muxer throw.
 */
class AudioExtractor(context: Context) {
    private val context = context.applicationContext

    /**
     * Writes the first audio track of [uri] into [output], leaving out samples that start after
     * [maxAudioMs] (Long.MAX_VALUE: no cap). Throws when the video has no audio track.
     */
    suspend fun extract(uri: Uri, output: File, maxAudioMs: Long) = withContext(Dispatchers.IO) {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(context, uri, null)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: error("The video has no audio track")
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            output.parentFile?.mkdirs()
            muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val outTrack = muxer.addTrack(format)
            muxer.start()
            // Guarded so that "no cap" does not overflow when turned into microseconds.
            val limitUs = if (maxAudioMs >= Long.MAX_VALUE / 1000) Long.MAX_VALUE else maxAudioMs * 1000
            val bufferSize = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            } else {
                DEFAULT_BUFFER_SIZE
            }
            val buffer = ByteBuffer.allocate(bufferSize)
            val info = MediaCodec.BufferInfo()
            var written = 0
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0 || extractor.sampleTime > limitUs) break
                // Audio samples are all sync samples; the flag is carried over as the muxer
                // expects it.
                val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                    MediaCodec.BUFFER_FLAG_KEY_FRAME
                } else {
                    0
                }
                info.set(0, size, extractor.sampleTime, flags)
                muxer.writeSampleData(outTrack, buffer, info)
                written++
                extractor.advance()
            }
            // Stopping a muxer with no samples throws an unclear error; this one says why.
            if (written == 0) error("The audio track is empty")
            muxer.stop()
        } finally {
            // release() after a failed start or stop can throw again; the first error is the one
            // worth reporting.
            runCatching { muxer?.release() }
            extractor.release()
        }
    }

    companion object {
        private const val DEFAULT_BUFFER_SIZE = 1 shl 20
    }
}
