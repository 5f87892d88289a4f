package com.seltaren.android.data.cloud

import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Puts extracted audio into a Tencent COS bucket (bucket name with its APPID suffix, e.g.
 * "media-1250000000") and hands back a presigned GET URL, so the ASR service can fetch a private
 * object without holding any key.
 */
class CosUploader(
    private val httpClient: OkHttpClient,
    private val secretId: String,
    private val secretKey: String,
    private val bucket: String,
    private val region: String,
) {
    /**
     * Uploads [file] as object [key] (a plain path such as "audio/abc.m4a") and returns its signed
     * GET URL. Throws on a non-2xx reply, with the body (COS explains errors in XML there).
     */
    suspend fun upload(file: File, key: String): String = withContext(Dispatchers.IO) {
        require(secretId.isNotBlank() && secretKey.isNotBlank()) { "COS keys missing" }
        val host = "$bucket.cos.$region.myqcloud.com"
        val path = "/" + key.trimStart('/')
        // Started a minute back so a phone clock slightly ahead of the server still passes.
        val start = System.currentTimeMillis() / 1000L - 60L
        val end = start + URL_VALID_SECONDS
        val request = Request.Builder()
            .url("https://$host$path")
            .header("Authorization", sign("put", path, host, start, end).toQuery())
            .put(file.asRequestBody(AUDIO_MEDIA_TYPE))
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("COS upload failed: HTTP ${response.code} ${response.body.string()}")
        }
        // The same parameters go into the query string instead of the header for a presigned URL.
        val url = HttpUrl.Builder().scheme("https").host(host).encodedPath(path)
        sign("get", path, host, start, end).forEach { (name, value) -> url.addQueryParameter(name, value) }
        url.build().toString()
    }

    /**
     * COS "q-sign-algorithm=sha1" signing with the host header signed and no URL parameters.
     * The signed request text lists the lower-case method, the path, the (empty) parameters and
     * the headers, each line ending in "\n".
     */
    private fun sign(method: String, path: String, host: String, start: Long, end: Long): List<Pair<String, String>> {
        val keyTime = "$start;$end"
        val signKey = hmacSha1Hex(secretKey, keyTime)
        val httpString = "$method\n$path\n\nhost=${encode(host)}\n"
        val stringToSign = "sha1\n$keyTime\n${sha1Hex(httpString)}\n"
        return listOf(
            "q-sign-algorithm" to "sha1",
            "q-ak" to secretId,
            "q-sign-time" to keyTime,
            "q-key-time" to keyTime,
            "q-header-list" to "host",
            "q-url-param-list" to "",
            "q-signature" to hmacSha1Hex(signKey, stringToSign),
        )
    }

    private fun List<Pair<String, String>>.toQuery(): String =
        joinToString("&") { (name, value) -> "$name=$value" }

    /** RFC 3986 encoding: URLEncoder's form encoding with "+", "*" and "~" corrected. */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")

    private fun sha1Hex(value: String): String =
        MessageDigest.getInstance("SHA-1").digest(value.toByteArray(Charsets.UTF_8)).toHex()

    private fun hmacSha1Hex(key: String, value: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        return mac.doFinal(value.toByteArray(Charsets.UTF_8)).toHex()
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    companion object {
        // Long enough for a queued ASR task to start and fetch the audio.
        private const val URL_VALID_SECONDS = 3_600L
        private val AUDIO_MEDIA_TYPE = "audio/mp4".toMediaType()
    }
}
