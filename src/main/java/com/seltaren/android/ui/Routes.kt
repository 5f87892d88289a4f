package com.seltaren.android.ui

/** Navigation route constants. */
object Routes {
    const val LOGIN = "login"
    const val HOME = "home"
    const val YOUTUBE = "youtube"
    const val PHOTO = "photo"
    const val SETTINGS = "settings"
    const val PURCHASE = "purchase"

    /** Path containing the video id. */
    const val PLAYER = "player/{videoId}"

    /** Path containing the language-picker field. */
    const val LANGUAGE = "language/{field}"

    /**
     * Fills the placeholder of PLAYER, so both must keep the same "player/" prefix to match.
     */
    fun player(videoId: String): String = "player/$videoId"
    fun language(field: String): String = "language/$field"
}
