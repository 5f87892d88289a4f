package com.seltaren.android.data.remote

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.HttpException

/**
 * Runs one backend call and returns its outcome as a [Result]: a failed connection becomes an
 * [ApiFailure] with isNetwork set, an HTTP error one with the status and the server's message; any
 * other failure is returned as it is. Cancellation is rethrown, so a closed screen stops its call.
 */
suspend fun <T> apiCall(block: suspend () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: IOException) {
        Result.failure(ApiFailure(isNetwork = true, cause = e))
    } catch (e: HttpException) {
        Result.failure(ApiFailure(isNetwork = false, status = e.code(), serverMessage = e.serverMessage(), cause = e))
    } catch (e: Exception) {
        Result.failure(e)
    }

// Retrofit has already buffered the error body, so reading it here does no network I/O. The backend
// puts its text under "detail" or "message"; a body without either gives null.
private fun HttpException.serverMessage(): String? {
    val body = response()?.errorBody()?.string().orEmpty()
    val root = runCatching { ApiClient.json.parseToJsonElement(body) }.getOrNull() as? JsonObject ?: return null
    return listOf("detail", "message")
        .firstNotNullOfOrNull { key -> (root[key] as? JsonPrimitive)?.takeIf { it.isString }?.content }
        ?.takeIf { it.isNotBlank() }
}
