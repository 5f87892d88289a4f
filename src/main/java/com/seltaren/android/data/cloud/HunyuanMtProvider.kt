/*
 * Implements TranslationProvider by sending the whole batch in one blocking OkHttp call on the IO
 * dispatcher. The language pair goes into the system prompt and the texts go into the user message
 * as a JSON array string. The first choice's content is stripped of code fences, parsed as an
 * array and returned only when its size matches the input; otherwise the untranslated input comes
 * back. A blank key, an HTTP error or missing content throws instead.
 */
package com.seltaren.android.data.cloud

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Translation through the Hunyuan chat completions endpoint. The model is prompted
// to return a JSON array of translated lines, which is then parsed back.
class HunyuanMtProvider(
    private val client: OkHttpClient,
    private val json: Json,
    private val apiKey: String
) : TranslationProvider {

    override suspend fun translate(texts: List<String>, source: String, target: String): List<String> =
        withContext(Dispatchers.IO) {
            // This check runs before the empty-list shortcut, so an empty batch still throws
            // IllegalArgumentException when the key is blank.
            require(apiKey.isNotBlank()) { "Hunyuan API key missing" }
            if (texts.isEmpty()) return@withContext emptyList()

            val payload = buildJsonObject {
                put("model", "hunyuan-lite")
                put("temperature", 0)
                putJsonArray("messages") {
                    addJsonObject {
                        put("role", "system")
                        put(
                            "content",
                            "You are a translation engine. Translate the JSON array of strings from $source to $target. " +
                                "Keep the order and count identical. Reply with a JSON array of strings only, no explanation."
                        )
                    }
                    addJsonObject {
                        put("role", "user")
                        // The user content is the serialized array, e.g. ["Hi","Bye"], so quotes
                        // and newlines inside a line are escaped and line boundaries survive the
                        // round trip.
                        put("content", buildJsonArray { texts.forEach { add(JsonPrimitive(it)) } }.toString())
                    }
                }
            }.toString()

            val request = Request.Builder()
                .url(ENDPOINT)
                .header("Authorization", "Bearer $apiKey")
                .post(payload.toRequestBody(JSON_MEDIA_TYPE))
                .build()

            client.newCall(request).execute().use { response ->
                val body = response.body.string()
                // The body is read before the check so that the failure message can include the
                // server's reply; the body can only be consumed once, so it is kept in a local.
                check(response.isSuccessful) { "Hunyuan MT failed: HTTP ${response.code} $body" }
                // The path is choices[0].message.content. A missing step or a JSON null ends in
                // error(), an IllegalStateException, and a body that is not JSON throws from the
                // parser.
                val content = json.parseToJsonElement(body).jsonObject["choices"]
                    ?.jsonArray?.firstOrNull()?.jsonObject?.get("message")?.jsonObject
                    ?.get("content")?.jsonPrimitive?.contentOrNull
                    ?: error("Hunyuan returned no content: $body")
                // A fenced reply such as ```json\n["a"]\n``` becomes ["a"]. After ```json is
                // removed, the plain ``` removal finds nothing left to strip.
                val cleaned = content.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
                val parsed = json.parseToJsonElement(cleaned).jsonArray
                    .map { it.jsonPrimitive.contentOrNull ?: "" }
                // On a count mismatch the originals are returned so callers keep index alignment,
                // e.g. 3 inputs and 2 outputs give back the 3 inputs.
                if (parsed.size == texts.size) parsed else texts
            }
        }

    companion object {
        private const val ENDPOINT = "https://api.hunyuan.cloud.tencent.com/v1/chat/completions"
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
