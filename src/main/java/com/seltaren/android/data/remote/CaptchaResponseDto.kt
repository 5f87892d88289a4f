package com.seltaren.android.data.remote

import kotlinx.serialization.Serializable

/**
 * Reply of auth/sendCaptcha. The app only needs the call to succeed (the code arrives by e-mail), so
 * no field is read; unknown keys are ignored, so any JSON object decodes.
 */
@Serializable
class CaptchaResponseDto
