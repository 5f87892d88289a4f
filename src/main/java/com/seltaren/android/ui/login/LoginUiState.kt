/*
 * Immutable snapshot of the login form: inputs, in-progress flags, resend cooldown and outcome,
 * with defaults describing an empty, idle form.
 */
package com.seltaren.android.ui.login

/**
 * A fresh state carries no failure, because error and serverMessage both default to null.
 */
data class LoginUiState(
    val email: String = "",
    val captcha: String = "",
    val sending: Boolean = false,      // 发送验证码中
    val submitting: Boolean = false,   // 登录中
    val cooldown: Int = 0,             // 重发冷却
    val codeSent: Boolean = false,
    val error: LoginError? = null,
    val serverMessage: String? = null, // 服务端原始文案
    val signedIn: Boolean = false,
)
