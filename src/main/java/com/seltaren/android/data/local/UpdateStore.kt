package com.seltaren.android.data.local

import android.content.Context

/**
 * Remembers the version code the user chose to skip, so the start check stops offering it. One
 * small value: plain SharedPreferences, whose apply() writes to disk in the background.
 */
class UpdateStore(context: Context) {
    private val prefs = context.getSharedPreferences("seltaren_update", Context.MODE_PRIVATE)

    /** 0 when no version was skipped. */
    fun skippedVersionCode(): Int = prefs.getInt(KEY_SKIPPED, 0)

    fun skip(versionCode: Int) {
        prefs.edit().putInt(KEY_SKIPPED, versionCode).apply()
    }

    private companion object {
        const val KEY_SKIPPED = "skipped_version_code"
    }
}
