package com.seltaren.android.data.remote

/**
 * A failed backend call. [isNetwork] is true when the server could not be reached (the screens
 * then show their network text); otherwise [status] is the HTTP status and [serverMessage] the text
 * the server sent with it, if any.
 */
class ApiFailure(
    val isNetwork: Boolean,
    val status: Int? = null,
    val serverMessage: String? = null,
    cause: Throwable? = null,
) : Exception(serverMessage ?: cause?.message, cause)

/**
 * The text a screen can show for this failure: the server's message, else the exception's own;
 * null when there is none, so the screen falls back to its generic text.
 */
fun Throwable.displayMessage(): String? = message?.takeIf { it.isNotBlank() }
