package com.seltaren.android.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * SessionStore's Preferences DataStore (token, e-mail, API language), a file apart from the
 * settings so signing out never touches them.
 */
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "seltaren_session",
)
