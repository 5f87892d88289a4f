/*
 * Tests ApiClient as built with suppliers for the session and the language, against a
 * MockWebServer. The suppliers are read on every request, so changing the session field between
 * calls changes that call's headers. apiCall wraps each call into a Result whose ApiFailure
 * separates HTTP errors from network errors.
 */
package com.seltaren.android.data.remote

import com.seltaren.android.domain.model.Session
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The backend client as AppContainer builds it, against a local server. */
class ApiClientTest {
    private val server = MockWebServer()
    private var session = Session()
    /**
     * Lazy, so the client is built inside a test after start() has run.
     */
    private val api by lazy { ApiClient.create({ session }, { "zh-Hans" }, false, server.url("/").toString()) }

    @Before fun start() = server.start()

    @After fun stop() = server.close()

    private fun reply(body: String, code: Int = 200) =
        server.enqueue(MockResponse.Builder().code(code).body(body).build())

    @Test
    fun headersFollowTheSessionOnEachRequest() = runBlocking {
        reply("[]")
        reply("[]")
        api.supportLanguages()
        session = Session("tok", "a@b.co")
        api.supportLanguages()
        val signedOut = server.takeRequest()
        val signedIn = server.takeRequest()
        // Without a token, no Authorization header is sent at all.
        assertNull(signedOut.headers["Authorization"])
        assertEquals("zh-Hans", signedOut.headers["Accept-Language"])
        // After the session changes, the same client instance sends the new token.
        assertEquals("Bearer tok", signedIn.headers["Authorization"])
        assertEquals("zh-Hans", signedIn.headers["Accept-Language"])
    }

    @Test
    fun apiCallGivesSuccess_httpFailureWithServerMessage_andNetworkFailure() = runBlocking {
        reply("""[{"name":"日本語","lang":"ja","flag":"jp"}]""")
        // The reply carries a flag field, but the expected value is built from the name and
        // language alone.
        assertEquals(listOf(LanguageDto("日本語", "ja")), apiCall { api.supportLanguages() }.getOrThrow())

        reply("""{"detail":"Code expired"}""", code = 400)
        // A 400 reply becomes a failed Result holding an ApiFailure, not a thrown exception.
        val http = apiCall { api.login(LoginRequestDto("a@b.co", "123456")) }.exceptionOrNull() as ApiFailure
        assertFalse(http.isNetwork)
        assertEquals(400, http.status)
        // The server's detail text is shown as the message.
        assertEquals("Code expired", http.displayMessage())

        // Closing the server makes the next connection fail, which is reported as a network
        // failure.
        server.close()
        val network = apiCall { api.me() }.exceptionOrNull() as ApiFailure
        assertTrue(network.isNetwork)
    }
}
