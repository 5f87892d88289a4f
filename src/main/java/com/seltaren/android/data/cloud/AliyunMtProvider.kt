package com.seltaren.android.data.cloud

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Translation through Aliyun machine translation's batch call (GetBatchTranslate), signed as an
 * Aliyun RPC request: HMAC-SHA1 over the sorted, percent-encoded parameters.
 */
class AliyunMtProvider(
    private val client: OkHttpClient,
    private val json: Json,
    private val accessKeyId: String,
    private val accessKeySecret: String,
) : TranslationProvider {

    /**
     * Returns one string per input, in input order; a line the service leaves out or fails keeps
     * its source text. Throws when the keys are blank, the HTTP call fails or the reply has an
     * error code.
     */
    override suspend fun translate(texts: List<String>, source: String, target: String): List<String> =
        withContext(Dispatchers.IO) {
            require(accessKeyId.isNotBlank() && accessKeySecret.isNotBlank()) { "Aliyun MT keys missing" }
            // The service takes at most 50 lines a call.
            texts.chunked(MAX_BATCH).flatMap { batch -> translateBatch(batch, source, target) }
        }

    private fun translateBatch(texts: List<String>, source: String, target: String): List<String> {
        // Lines are keyed by their index, which the reply echoes, so the order of the reply does
        // not matter.
        val sourceText = buildJsonObject { texts.forEachIndexed { i, text -> put(i.toString(), text) } }
        val params = sortedMapOf(
            "Action" to "GetBatchTranslate",
            "Version" to "2018-10-12",
            "Format" to "JSON",
            "AccessKeyId" to accessKeyId,
            "SignatureMethod" to "HMAC-SHA1",
            "SignatureVersion" to "1.0",
            "SignatureNonce" to UUID.randomUUID().toString(),
            "Timestamp" to timestamp(),
            "ApiType" to "translate_standard",
            "Scene" to "general",
            "FormatType" to "text",
            "SourceLanguage" to languageCode(source).ifBlank { "auto" },
            "TargetLanguage" to languageCode(target),
            "SourceText" to sourceText.toString(),
        )
        // The parameters go in a form body (subtitle batches are too long for a URL); the
        // signature covers them exactly as sent, sorted by name.
        val canonical = params.entries.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }
        val stringToSign = "POST&${encode("/")}&${encode(canonical)}"
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec("$accessKeySecret&".toByteArray(Charsets.UTF_8), "HmacSHA1"))
        val signature = Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.toByteArray(Charsets.UTF_8)))
        val request = Request.Builder()
            .url(ENDPOINT)
            .post("$canonical&Signature=${encode(signature)}".toRequestBody(FORM_MEDIA_TYPE))
            .build()

        client.newCall(request).execute().use { response ->
            val body = response.body.string()
            check(response.isSuccessful) { "Aliyun MT failed: HTTP ${response.code} $body" }
            val root = json.parseToJsonElement(body).jsonObject
            val code = root["Code"]?.jsonPrimitive?.contentOrNull
            check(code == "200") { "Aliyun MT error $code: ${root["Message"]?.jsonPrimitive?.contentOrNull}" }
            val translated = buildMap {
                root["TranslatedList"]?.jsonArray?.forEach { element ->
                    val item = element.jsonObject
                    if (item["code"]?.jsonPrimitive?.contentOrNull != "200") return@forEach
                    val index = item["index"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: return@forEach
                    val text = item["translated"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                    put(index, text)
                }
            }
            return texts.mapIndexed { i, text -> translated[i] ?: text }
        }
    }

    /** Aliyun names Chinese "zh" (simplified) and "zh-tw" (traditional); other codes match. */
    private fun languageCode(code: String): String = when (code) {
        "zh-CN", "zh-Hans", "zh" -> "zh"
        "zh-Hant", "zh-TW" -> "zh-tw"
        else -> code
    }

    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())

    /** Aliyun's percent encoding: RFC 3986, so space is "%20", "*" is "%2A" and "~" stays. */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")

    companion object {
        private const val ENDPOINT = "https://mt.cn-hangzhou.aliyuncs.com/"
        private const val MAX_BATCH = 50
        private val FORM_MEDIA_TYPE = "application/x-www-form-urlencoded".toMediaType()
    }
}
