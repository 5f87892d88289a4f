package com.seltaren.android.data.remote

import com.seltaren.android.BuildConfig
import com.seltaren.android.domain.model.Session
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds the backend client. [json] is the one Json the app uses, for the API and the local JSON
 * files alike.
 */
object ApiClient {
    // The DTOs give defaults, so a reply may leave fields out; keys the app does not know (a newer
    // backend) are skipped instead of failing the call.
    val json: Json = Json { ignoreUnknownKeys = true }

    /**
     * [session] and [language] are read on every request, so sign-in, sign-out and a language change
     * apply to the next call without rebuilding the client. [baseUrl] is the build setting; tests
     * point it at a local server.
     */
    fun create(
        session: () -> Session,
        language: () -> String,
        debug: Boolean,
        baseUrl: String = BuildConfig.API_BASE_URL,
    ): SeltarenApi {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val current = session()
                val request = chain.request().newBuilder()
                    .header("Accept-Language", language())
                    .apply { if (current.isLoggedIn) header("Authorization", "Bearer ${current.token}") }
                    .build()
                chain.proceed(request)
            }
            // Bodies can hold tokens and e-mail addresses, so they are logged in debug builds only.
            .apply { if (debug) addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }) }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(SeltarenApi::class.java)
    }
}
