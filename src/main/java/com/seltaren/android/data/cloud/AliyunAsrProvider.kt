/*
 * Turns an audio URL into timed sentences through three blocking HTTP stages run on the IO
 * dispatcher. A submit call returns a task id, a polling loop turns that id into a transcription
 * URL, and a download fetches the result JSON that the parser maps to AsrSentence and AsrWord
 * values. Each stage reports failure by throwing, so transcribe either returns a complete
 * AsrResult or throws and never yields a partial one. The stages share only the constructor's
 * client, json, key and base URL.
 */
package com.seltaren.android.data.cloud

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

/**
 * ASR provider backed by DashScope asynchronous file transcription: submits a task,
 * polls until it finishes, then downloads and parses the transcript.
 */
class AliyunAsrProvider(
    private val client: OkHttpClient,
    private val json: Json,
    private val apiKey: String,
    private val baseUrl: String = "https://dashscope.aliyuncs.com/api/v1",
) : AsrProvider {

    companion object {
        private const val POLL_INTERVAL_MS = 3000L
        private const val MAX_POLLS = 100  // ~5 minutes timeout
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }

    /**
     * The stages run strictly in order, each consuming the previous stage's output, and a null
     * hint reaches the parser as an empty language.
     */
    override suspend fun transcribe(audioUrl: String, languageHint: String?): AsrResult =
        withContext(Dispatchers.IO) {
            // Checked before any request, so a blank key throws IllegalArgumentException without
            // touching the network.
            require(apiKey.isNotBlank()) { "DashScope API key missing" }

            // Submit async task
            val taskId = submitTask(audioUrl)

            // Poll for completion
            val transcriptionUrl = pollForCompletion(taskId)

            // Download and parse result, tagged with the language hint
            parseTranscription(downloadTranscription(transcriptionUrl), languageHint ?: "")
        }

    /**
     * Returns output.task_id from the submit response; a non-2xx status or a body without that
     * field throws, with the body in the message.
     */
    private fun submitTask(audioUrl: String): String {
        // JsonPrimitive renders the URL as a quoted, escaped JSON string
        val payload = """
            {"model":"fun-asr","input":{"file_urls":[${JsonPrimitive(audioUrl)}]},"parameters":{"diarization_enabled":false}}
        """.trimIndent()

        val submitRequest = Request.Builder()
            .url("$baseUrl/services/audio/asr/transcription")
            .header("Authorization", "Bearer $apiKey")
            .header("X-DashScope-Async", "enable")
            .post(payload.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        client.newCall(submitRequest).execute().use { response ->
            val body = response.body.string()
            if (!response.isSuccessful) {
                error("ASR submit failed: HTTP ${response.code} $body")
            }
            val root = json.parseToJsonElement(body).jsonObject
            val output = root["output"]?.jsonObject
            return output?.get("task_id")?.jsonPrimitive?.contentOrNull
                ?: error("ASR submit returned no task_id: $body")
        }
    }

    /**
     * Each pass re-fetches the task and branches on output.task_status; a missing status reads as
     * empty and, like any other unmatched value, falls through to another pass.
     */
    private fun pollForCompletion(taskId: String): String {
        repeat(MAX_POLLS) {
            val taskRequest = Request.Builder()
                .url("$baseUrl/tasks/$taskId")
                .header("Authorization", "Bearer $apiKey")
                .get()
                .build()

            client.newCall(taskRequest).execute().use { res ->
                val body = res.body.string()
                if (!res.isSuccessful) error("ASR poll failed: HTTP ${res.code} $body")

                val data = json.parseToJsonElement(body).jsonObject
                val output = data["output"]?.jsonObject
                val status = output?.get("task_status")?.jsonPrimitive?.contentOrNull.orEmpty()

                when (status) {
                    "SUCCEEDED" -> {
                        // Only the first entry of results is read, matching the single file URL
                        // that was submitted.
                        val results = output?.get("results")?.jsonArray
                        val transcriptionUrl = results?.firstOrNull()?.jsonObject
                            ?.get("transcription_url")?.jsonPrimitive?.contentOrNull
                            ?: error("ASR succeeded without transcription_url: $body")
                        return transcriptionUrl
                    }
                    "FAILED", "CANCELED" -> {
                        error("ASR task $status: $body")
                    }
                    // Still running or unknown; continue polling
                }
            }
            // The sleep also follows the final poll, so a timeout costs 100 requests plus 100 ×
            // 3000 ms = 300 s of blocking before the error below.
            Thread.sleep(POLL_INTERVAL_MS)
        }
        error("ASR task timed out")
    }

    /**
     * Sent without the Authorization header, and only a non-2xx status counts as failure.
     */
    private fun downloadTranscription(transcriptionUrl: String): String {
        val dlRequest = Request.Builder().url(transcriptionUrl).get().build()
        client.newCall(dlRequest).execute().use { dl ->
            if (!dl.isSuccessful) error("Transcription download failed: HTTP ${dl.code}")
            return dl.body.string()
        }
    }

    /**
     * Walks transcripts and then sentences, flattening every sentence of every transcript into one
     * list in document order.
     */
    private fun parseTranscription(raw: String, language: String): AsrResult {
        val root = json.parseToJsonElement(raw).jsonObject
        val transcripts = root["transcripts"]?.jsonArray ?: JsonArray(emptyList())
        val out = mutableListOf<AsrSentence>()

        transcripts.forEach { transcriptEl ->
            val transcript = transcriptEl.jsonObject
            // A transcript without a sentences array is skipped rather than failing.
            val sentences = transcript["sentences"]?.jsonArray ?: return@forEach

            sentences.forEach { sentenceEl ->
                val sentence = sentenceEl.jsonObject
                val text = sentence["text"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                // The text is trimmed first, so whitespace-only sentences are dropped as well.
                if (text.isBlank()) return@forEach

                // begin_time wins over start_time, and if both are absent the sentence starts at
                // 0.
                val beginMs = sentence.longValue("begin_time")
                    ?: sentence.longValue("start_time")
                    ?: 0L
                // A missing end defaults to one second after the start, e.g. begin_time 2500 with
                // no end_time gives endMs 3500.
                val endMs = sentence.longValue("end_time")
                    ?: (beginMs + 1000L)

                // Words with neither text nor word are dropped, and missing word timings inherit
                // the sentence's begin and end, so every kept word has a range.
                val words = sentence["words"]?.jsonArray?.mapNotNull { wordEl ->
                    val word = wordEl.jsonObject
                    val wordText = word["text"]?.jsonPrimitive?.contentOrNull
                        ?: word["word"]?.jsonPrimitive?.contentOrNull
                        ?: return@mapNotNull null
                    AsrWord(
                        text = wordText,
                        startMs = word.longValue("begin_time") ?: word.longValue("start_time") ?: beginMs,
                        endMs = word.longValue("end_time") ?: endMs,
                    )
                }.orEmpty()

                out += AsrSentence(beginMs, endMs, text, words)
            }
        }
        return AsrResult(language, out)
    }

    /**
     * Reads a number or numeric string as a Long; absent keys, JSON null and non-integer content
     * such as 12.5 yield null, while a nested object or array throws.
     */
    private fun JsonObject.longValue(key: String): Long? =
        this[key]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
}
