/*
 * Tests the cloud ASR, translation and reading clients against one MockWebServer. Each client
 * keeps its own fixed https host; the interceptor rewrites every request onto the local server. A
 * test enqueues replies in the order the client makes its requests, such as submit, poll, then
 * download, and afterwards reads them back with takeRequest in the same order to check paths,
 * headers, bodies and signatures.
 */
package com.seltaren.android.data.cloud

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The cloud clients against a local server standing in for each vendor's fixed host. Run under
 * Robolectric although they need no Android: on the plain JVM, coroutines probe android.os.Build
 * from android-all, which then fails every later Robolectric test in the same JVM.
 */
@RunWith(AndroidJUnit4::class)
class CloudProvidersTest {
    private val server = MockWebServer()
    /**
     * Lenient parsing, so the replies may carry fields the clients never read.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Sends every request, whatever fixed https host it names, to the mock server.
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
        // Only the scheme, host and port change; the path, query, headers and body of the original
        // request are sent on as they were.
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()

    @Before fun start() = server.start()

    @After fun stop() = server.close()

    private fun reply(body: String, code: Int = 200) =
        server.enqueue(MockResponse.Builder().code(code).body(body).build())

    /**
     * A request with no body reads as an empty string.
     */
    private fun RecordedRequest.text(): String = body?.utf8().orEmpty()

    @Test
    fun aliyunAsrSubmitsPollsAndDownloads_andFailsOnFailedTask() {
        // This client takes a base URL, so it is pointed at the server's /api/v1 directly.
        val asr = AliyunAsrProvider(client, json, "dash-key", baseUrl = server.url("/api/v1").toString())
        reply("""{"output":{"task_id":"t1"}}""")
        // The transcription URL points back at the mock server, so the client's download is the
        // third request served.
        reply("""{"output":{"task_status":"SUCCEEDED","results":[{"transcription_url":"${server.url("/r.json")}"}]}}""")
        reply(
            """{"transcripts":[{"sentences":[{"begin_time":100,"end_time":900,"text":" 你好 ",""" +
                """"words":[{"begin_time":100,"end_time":500,"text":"你"},{"text":"好"}]}]}]}""",
        )
        val result = runBlocking { asr.transcribe("https://cos.example/a.m4a", "zh-CN") }
        // 你 keeps its own 100–500 ms. 好 has no times in the reply and ends up with 100 and 900,
        // the same as its sentence's bounds. The sentence text " 你好 " is trimmed.
        val words = listOf(AsrWord("你", 100, 500), AsrWord("好", 100, 900))
        assertEquals(AsrResult("zh-CN", listOf(AsrSentence(100, 900, "你好", words))), result)
        val submit = server.takeRequest()
        assertEquals("/api/v1/services/audio/asr/transcription", submit.url.encodedPath)
        assertEquals("Bearer dash-key", submit.headers["Authorization"])
        // The submit must ask for asynchronous processing, which is why a task id comes back and
        // is then polled.
        assertEquals("enable", submit.headers["X-DashScope-Async"])
        assertTrue(submit.text().contains("\"https://cos.example/a.m4a\""))
        // The poll path is built from the task id returned by the submit.
        assertEquals("/api/v1/tasks/t1", server.takeRequest().url.encodedPath)

        reply("""{"output":{"task_id":"t2"}}""")
        // The second run fails at the poll step, so no download reply is needed.
        reply("""{"output":{"task_status":"FAILED","message":"bad audio"}}""")
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { asr.transcribe("https://cos.example/b.m4a", null) }
        }
        // A FAILED task becomes an IllegalStateException whose message contains the status. A null
        // language hint is accepted.
        assertTrue(error.message!!.contains("FAILED"))
    }

    @Test
    fun tencentAsrSignsCreateRecTask_andParsesTheResult() {
        // No base URL is given, so these requests reach the server only through the interceptor.
        val asr = TencentAsrProvider(client, json, "sid", "skey")
        reply("""{"Response":{"Data":{"TaskId":42},"RequestId":"r1"}}""")
        val detail = """{"sentences":[{"sentence":"はい","start_time":0,"end_time":1200,"words":[{"word":"はい","start_time":100}]}]}"""
        // The Result field is a JSON document inside a JSON string; JsonPrimitive escapes it.
        // TaskStatus "2" is the finished state the client accepts here.
        reply("""{"Response":{"Data":{"TaskStatus":"2","Result":${JsonPrimitive(detail)}}}}""")
        val result = runBlocking { asr.transcribe("https://cos.example/a.m4a", "ja") }
        // The word has only a start time, so it runs to its sentence's 1200 ms end. The language
        // comes from the hint.
        assertEquals(AsrResult("ja", listOf(AsrSentence(0, 1200, "はい", listOf(AsrWord("はい", 100, 1200))))), result)
        val create = server.takeRequest()
        assertEquals("CreateRecTask", create.headers["X-TC-Action"])
        // The signature's date scope changes with the clock, so only its shape is checked: date,
        // service asr, the two signed headers and a 64-hex-digit HMAC.
        val auth = Regex(
            "TC3-HMAC-SHA256 Credential=sid/\\d{4}-\\d{2}-\\d{2}/asr/tc3_request, " +
                "SignedHeaders=content-type;host, Signature=[0-9a-f]{64}",
        )
        assertTrue(create.headers["Authorization"]!!, auth.matches(create.headers["Authorization"]!!))
        // The hint "ja" selects the 16k_ja engine model.
        assertTrue(create.text().contains("\"EngineModelType\":\"16k_ja\""))
        val poll = server.takeRequest()
        assertEquals("DescribeTaskStatus", poll.headers["X-TC-Action"])
        // The poll sends only the numeric task id from the create reply.
        assertEquals("""{"TaskId":42}""", poll.text())
    }

    @Test
    fun hunyuanStripsTheFence_andKeepsSourcesOnACountMismatch() {
        val mt = HunyuanMtProvider(client, json, "hy-key")
        fun content(text: String) = """{"choices":[{"message":{"content":${JsonPrimitive(text)}}}]}"""
        // A reply wrapped in a json code fence still parses once the fence is stripped.
        reply(content("```json\n[\"你好\",\"世界\"]\n```"))
        reply(content("[\"只有一行\"]"))
        val lines = listOf("hello", "world")
        assertEquals(listOf("你好", "世界"), runBlocking { mt.translate(lines, "en", "zh-CN") })
        // One line came back for two inputs, so the source lines are returned unchanged instead of
        // a misaligned list.
        assertEquals(lines, runBlocking { mt.translate(lines, "en", "zh-CN") })
        // Only the first request's header is checked.
        assertEquals("Bearer hy-key", server.takeRequest().headers["Authorization"])
    }

    @Test
    fun aliyunMtSignsTheBatch_andKeepsInputOrder() {
        val mt = AliyunMtProvider(client, json, "ak-id", "ak-secret")
        reply(
            """{"Code":200,"TranslatedList":[{"code":"200","index":"1","translated":"世界"},""" +
                """{"code":"500","index":"2"},{"code":"200","index":"0","translated":"你好"}]}""",
        )
        val result = runBlocking { mt.translate(listOf("hello", "world", "a*b c~"), "en", "zh-CN") }
        // Results are placed by index, and the failed entry keeps its source text "a*b c~".
        assertEquals(listOf("你好", "世界", "a*b c~"), result)

        // Decodes the form body into a map so each sent parameter can be checked and signed again
        // here.
        val params = server.takeRequest().text().split("&").associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        assertEquals("GetBatchTranslate", params["Action"])
        assertEquals("ak-id", params["AccessKeyId"])
        // zh-CN is sent to this service as plain "zh".
        assertEquals("zh", params["TargetLanguage"])
        val source = json.parseToJsonElement(params.getValue("SourceText")).jsonObject
        // SourceText is a JSON object keyed by each line's index as a string.
        assertEquals("a*b c~", source["2"]?.jsonPrimitive?.content)
        // The signature must cover exactly the parameters sent, sorted and RFC 3986 encoded.
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")
        // The canonical string leaves Signature out, sorts the keys and encodes both keys and
        // values.
        val canonical = (params - "Signature").toSortedMap().entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        // The HMAC-SHA1 key is the secret followed by '&'.
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec("ak-secret&".toByteArray(), "HmacSHA1")) }
        // The string to sign is the method, the encoded path "/" and the encoded canonical query,
        // joined with '&'.
        val expected = Base64.getEncoder().encodeToString(mac.doFinal("POST&%2F&${enc(canonical)}".toByteArray()))
        assertEquals(expected, params["Signature"])

        reply("""{"Code":"InvalidAccessKeyId.NotFound","Message":"Specified access key is not found."}""", code = 404)
        // A 404 carrying a string error code makes translate throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { mt.translate(listOf("hi"), "en", "ja") } }
    }

    @Test
    fun readingTurnsKatakanaIntoHiragana_andIsNullOnFailure() {
        val service = ReadingService(client, json, server.url("/").toString())
        // The whole-line katakana is wrapped in quote marks, which do not appear in the result.
        // The second word uses the alternative text and reading keys.
        reply("""{"katakana":"'トーキョー’","words":[{"surface":"東京","katakana":"トーキョー"},{"text":"ヴ","reading":"ヴ"}]}""")
        reply("oops", code = 500)
        val result = runBlocking { service.reading("東京ヴ", listOf("東京", "ヴ")) }
        // ー survives the conversion to hiragana, and ヴ becomes ゔ.
        assertEquals(ReadingResult("とーきょー", mapOf("東京" to "とーきょー", "ヴ" to "ゔ")), result)
        assertEquals("/reading", server.takeRequest().url.encodedPath)
        // The 500 reply makes reading return null rather than throw.
        assertNull(runBlocking { service.reading("東京", listOf("東京")) })
    }
}
