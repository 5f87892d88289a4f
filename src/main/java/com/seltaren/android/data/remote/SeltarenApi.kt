/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions covering language and
 * YouTube lookups, service and subscription status, captcha login, token refresh and user
 * settings. Each call suspends until its response is decoded into the DTO named as its return
 * type, and query values are appended to the relative path. Login takes two steps: first request a
 * captcha for an email, then post both values to login.
 */
package com.seltaren.android.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * Retrofit API. All paths are relative to the base URL.
 */
interface SeltarenApi {

    @GET("common/support_lang")
    suspend fun supportLanguages(): List<LanguageDto>

    @GET("common/yt_info")
    suspend fun youtubeInfo(@Query("url") url: String): YtInfoDto

    @GET("common/yt_audio")
    suspend fun youtubeAudio(@Query("url") url: String): YtAudioDto

    @GET("status")
    suspend fun status(): StatusDto

    @GET("iap/status")
    suspend fun subscriptionStatus(): SubscriptionStatusDto

    // -- Auth --
    @GET("auth/sendCaptcha")
    suspend fun sendCaptcha(@Query("email") email: String): CaptchaResponseDto

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequestDto): TokenDto

    @GET("users/me")
    suspend fun me(): UserDto

    @POST("auth/refresh")
    suspend fun refresh(): TokenDto

    /**
     * Returns the updated settings in the same shape as the GET below.
     */
    @PUT("users/users_setting")
    suspend fun updateUserSettings(@Body body: UserSettingsUpdateDto): UserSettingsDto

    @GET("users/users_setting")
    suspend fun userSettings(): UserSettingsDto
}
