/*
 * Posts a sentence to the base URL's /reading path and builds a ReadingResult from the JSON reply.
 * Both the sentence's katakana field and each entry of the words array are stripped of apostrophes
 * and converted to hiragana. The result is null when the base URL or sentence is blank, the status
 * is not successful, or anything inside runCatching throws.
 */
package com.seltaren.android.data.cloud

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

// Client for the reading endpoint: fetches the whole-sentence reading and
// per-word readings. Best-effort: any failure returns null.
class ReadingService(
    private val client: OkHttpClient,
    private val json: Json,
    private val baseUrl: String
) {

    suspend fun reading(sentence: String, words: List<String>): ReadingResult? = withContext(Dispatchers.IO) {
        // A blank base URL turns the service off without any network call.
        if (baseUrl.isBlank() || sentence.isBlank()) return@withContext null
        // JSON body carrying the sentence.
        val payload = buildJsonObject { put("text", sentence) }.toString()
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/reading")
            .post(payload.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // Covers network I/O errors and JSON shape errors, such as a non-object root, a non-array
        // words field or a non-object element, turning each into null.
        runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val root = json.parseToJsonElement(response.body.string()).jsonObject
                // Normalize the katakana reading to hiragana.
                val sentenceReading = root["katakana"]?.jsonPrimitive?.contentOrNull
                    ?.let { katakanaToHiragana(cleanQuotes(it)) } ?: ""
                // Keyed by the quote-stripped surface; entries missing a surface or
                // reading are skipped.
                val wordReadings = buildMap {
                    root["words"]?.jsonArray?.forEach { element ->
                        val obj = element.jsonObject
                        // The surface falls back to the text key and the reading falls back to the
                        // reading key; if either is absent the element is skipped.
                        val surface = obj["surface"]?.jsonPrimitive?.contentOrNull
                            ?: obj["text"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                        val reading = obj["katakana"]?.jsonPrimitive?.contentOrNull
                            ?: obj["reading"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                        // When two entries share a surface, the later one overwrites the earlier.
                        put(cleanQuotes(surface), katakanaToHiragana(cleanQuotes(reading)))
                    }
                }
                ReadingResult(sentenceReading = sentenceReading, wordReadings = wordReadings)
            }
        }.getOrNull()
    }

    /**
     * Removes ASCII apostrophes and right single quotes anywhere in the string, then trims, e.g.
     * "’カ'タ " becomes "カタ".
     */
    private fun cleanQuotes(value: String): String =
        value.replace("'", "").replace("’", "").trim()

    // Shift katakana code points down to their hiragana counterparts (ァ-ヶ -> ぁ-ゖ);
    // prolonged-sound ー and non-kana are unchanged.
    private fun katakanaToHiragana(value: String): String =
        buildString {
            for (ch in value) {
                val code = ch.code
                // For example, カ (U+30AB) minus 0x60 gives か (U+304B).
                append(if (code in 0x30A1..0x30F6) (code - 0x60).toChar() else ch)
            }
        }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
