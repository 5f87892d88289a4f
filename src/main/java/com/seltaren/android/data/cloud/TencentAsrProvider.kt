/*
 * Transcribes audio at a URL through a cloud speech-recognition API. transcribe picks an engine,
 * createTask submits the job and reads back a numeric task id, and pollTask re-queries that id
 * until the service reports completion or failure. Every request goes through call, which signs
 * the exact JSON payload using the secret key, the UTC date and the current second. The finished
 * result text is parsed into timed sentences and words, all on the IO dispatcher because requests
 * and waits block.
 */
package com.seltaren.android.data.cloud

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Tencent Cloud file-based ASR.
 *
 * Asks the service to transcribe the audio at the given URL (CreateRecTask), polls
 * until the task completes (DescribeTaskStatus) and parses the sentence-level result.
 */
class TencentAsrProvider(
    private val client: OkHttpClient,
    private val json: Json,
    private val secretId: String,
    private val secretKey: String,
    private val region: String = "ap-guangzhou",
) : AsrProvider {

    override suspend fun transcribe(audioUrl: String, languageHint: String?): AsrResult =
        withContext(Dispatchers.IO) {
            val engine = engineFor(languageHint)
            // JsonPrimitive emits the URL as a quoted, escaped JSON string, so quotes in it cannot
            // break the payload.
            val payload = """
                {"EngineModelType":"$engine","ChannelNum":1,"ResTextFormat":3,"SourceType":0,"Url":${JsonPrimitive(audioUrl)}}
            """.trimIndent()
            val taskId = createTask(payload)
            val result = pollTask(taskId)
            parseResult(result, languageHint ?: "")
        }

    private fun createTask(payload: String): Long {
        val body = call("CreateRecTask", payload)
        val root = json.parseToJsonElement(body).jsonObject
        val response = root["Response"]?.jsonObject
            ?: throw IllegalStateException("ASR response missing Response: $body")
        // call only rejects non-2xx replies, so an Error object inside a successful reply is
        // caught here.
        val error = response["Error"]?.jsonObject
        if (error != null) {
            val message = error["Message"]?.jsonPrimitive?.contentOrNull
            throw IllegalStateException("ASR error: $message")
        }
        // A missing, non-numeric or overflowing TaskId all end in the same exception.
        return response["Data"]?.jsonObject?.get("TaskId")
            ?.jsonPrimitive?.contentOrNull
            ?.toLongOrNull()
            ?: throw IllegalStateException("ASR returned no TaskId: $body")
    }

    private fun pollTask(taskId: Long): String {
        // Any status other than the two handled values, including a missing one, sleeps and
        // retries.
        repeat(MAX_POLLS) {
            val body = call("DescribeTaskStatus", """{"TaskId":$taskId}""")
            val root = json.parseToJsonElement(body).jsonObject
            val response = root["Response"]?.jsonObject
                ?: throw IllegalStateException("ASR status response missing Response")
            val data = response["Data"]?.jsonObject
            val status = data?.get("TaskStatus")?.jsonPrimitive?.contentOrNull
            // Status "2" returns the raw Result text for parseResult; "3" fails with the service's
            // message when present.
            when (status) {
                "2" -> return response["Data"]?.jsonObject
                    ?.let { it["Result"]?.jsonPrimitive?.contentOrNull }
                    ?: throw IllegalStateException("ASR finished without Result")
                "3" -> throw IllegalStateException(
                    data?.get("ErrorMessage")?.jsonPrimitive?.contentOrNull
                        ?: "ASR task failed",
                )
                else -> Thread.sleep(POLL_INTERVAL_MS)
            }
        }
        throw IllegalStateException("ASR task timed out")
    }

    private fun call(action: String, payload: String): String {
        val host = "asr.tencentcloudapi.com"
        // One whole-second timestamp feeds both the signing date and the X-TC-Timestamp header, so
        // the two always agree.
        val timestamp = System.currentTimeMillis() / 1000L
        // The credential date must be the UTC day; at 23:30 UTC a UTC+8 clock would already read
        // the next day.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(timestamp * 1000))
        // The empty query string and the two lowercase signed headers must match the headers sent
        // below, and the hash must cover the same payload bytes posted, or the signature will not
        // verify.
        val canonicalRequest = listOf(
            "POST",
            "/",
            "",
            "content-type:application/json; charset=utf-8",
            "host:$host",
            "",
            "content-type;host",
            sha256Hex(payload),
        ).joinToString("\n")
        val credentialScope = "$date/asr/tc3_request"
        val stringToSign = listOf(
            "TC3-HMAC-SHA256",
            timestamp.toString(),
            credentialScope,
            sha256Hex(canonicalRequest),
        ).joinToString("\n")

        // The key is chained: the prefixed secret signs the date, that signs the service name, and
        // that signs the terminator.
        val secretDate = hmacSha256("TC3$secretKey".toByteArray(Charsets.UTF_8), date.toByteArray(Charsets.UTF_8))
        val secretService = hmacSha256(secretDate, "asr".toByteArray(Charsets.UTF_8))
        val secretSigning = hmacSha256(secretService, "tc3_request".toByteArray(Charsets.UTF_8))
        val signature = toHex(hmacSha256(secretSigning, stringToSign.toByteArray(Charsets.UTF_8)))
        val authorization = "TC3-HMAC-SHA256 Credential=$secretId/$credentialScope, SignedHeaders=content-type;host, Signature=$signature"
        val request = Request.Builder()
            .url("https://$host/")
            .post(payload.toRequestBody(JSON_MEDIA_TYPE))
            .header("Authorization", authorization)
            .header("Content-Type", "application/json; charset=utf-8")
            .header("Host", host)
            .header("X-TC-Action", action)
            .header("X-TC-Timestamp", timestamp.toString())
            .header("X-TC-Version", "2019-06-14")
            .header("X-TC-Region", region)
            .build()
        // use closes the response; a non-2xx reply throws with its body.
        return client.newCall(request).execute().use { response ->
            val body = response.body.string()
            if (!response.isSuccessful) throw IllegalStateException("ASR $action failed: HTTP ${response.code} $body")
            body
        }
    }

    private fun parseResult(raw: String, language: String): AsrResult {
        // A result that is not a JSON object yields an empty sentence list rather than an error.
        val root = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull()
            ?: return AsrResult(language = language, sentences = emptyList())
        // Sentences without text are dropped; a missing start becomes 0 and a missing end copies
        // the start.
        val sentences = (root["sentences"]?.jsonArray ?: JsonArray(emptyList())).mapNotNull { item ->
            val obj = item.jsonObject
            val text = obj["sentence"]?.jsonPrimitive?.contentOrNull
                ?: obj["text"]?.jsonPrimitive?.contentOrNull
                ?: return@mapNotNull null
            val sentenceStart = obj["start_time"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L
            val sentenceEnd = obj["end_time"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: sentenceStart
            val words = obj["words"]?.jsonArray?.mapNotNull { wordItem ->
                val word = wordItem.jsonObject
                val wordText = word["word"]?.jsonPrimitive?.contentOrNull
                    ?: word["text"]?.jsonPrimitive?.contentOrNull
                    ?: return@mapNotNull null
                // Untimed words inherit their sentence's bounds, so in a 1200..3400 sentence such
                // a word also spans 1200..3400.
                AsrWord(
                    text = wordText,
                    startMs = word["start_time"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: sentenceStart,
                    endMs = word["end_time"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: sentenceEnd,
                )
            }.orEmpty()
            AsrSentence(sentenceStart, sentenceEnd, text, words)
        }
        return AsrResult(language = language, sentences = sentences)
    }

    /**
     * Any other language, including null, falls back to 16k_zh.
     */
    private fun engineFor(language: String?): String = when (language) {
        "ja" -> "16k_ja"
        "ko" -> "16k_ko"
        "en" -> "16k_en"
        else -> "16k_zh"
    }

    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8))
        return toHex(digest)
    }

    private fun hmacSha256(key: ByteArray, value: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(value)
    }

    /**
     * Formatter treats a negative Byte as unsigned, so -1 gives ff.
     */
    private fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * With 3 s between checks, 100 rounds allow about 300 s of waiting before the timeout
         * error.
         */
        private const val MAX_POLLS = 100
        private const val POLL_INTERVAL_MS = 3_000L
    }
}
