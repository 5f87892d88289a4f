package com.seltaren.android.domain.model

/** Auth session. [libraryKey] is the lowercased email, or [GUEST_KEY] when there is none. */
data class Session(val token: String? = null, val email: String? = null) {
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()
    /**
     * A blank email falls back to GUEST_KEY, the same as a missing one.
     */
    val libraryKey: String get() = email?.lowercase()?.takeIf { it.isNotBlank() } ?: GUEST_KEY

    companion object {
        const val GUEST_KEY = "_guest"
    }
}
