/*
 * Keeps the signed-in token, email and API language in a preferences DataStore and exposes them as
 * state flows, starting from an empty Session and the default language. A coroutine launched in
 * the given scope copies every stored change into those flows. save, load and saveApiLanguage also
 * set a flow directly, so callers see the new value without waiting for that copy. Blank stored
 * token or email strings read back as null.
 */
package com.seltaren.android.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.seltaren.android.domain.model.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class SessionStore(
    private val context: Context,
    scope: CoroutineScope,
    private val defaultLanguage: () -> String = { "en" },
) {
    private val tokenKey = stringPreferencesKey("access_token")
    private val emailKey = stringPreferencesKey("email")
    private val languageKey = stringPreferencesKey("api_language")
    private val _session = MutableStateFlow(Session())
    val session: StateFlow<Session> = _session.asStateFlow()
    // Holds the default until a non-blank stored language arrives; defaultLanguage is called once,
    // at construction.
    private val _apiLanguage = MutableStateFlow(defaultLanguage())
    val apiLanguage: StateFlow<String> = _apiLanguage.asStateFlow()

    init {
        // Mirror the persisted session and language into the in-memory state flows.
        scope.launch {
            context.sessionDataStore.data
                .map { preferences ->
                    Triple(
                        preferences[tokenKey]?.takeIf { it.isNotBlank() },
                        preferences[emailKey]?.takeIf { it.isNotBlank() },
                        preferences[languageKey],
                    )
                }
                .collect { (token, email, language) ->
                    _session.value = Session(token, email)
                    // A missing or blank stored language keeps the current value: with nothing
                    // saved, the default "en" stays.
                    if (!language.isNullOrBlank()) {
                        _apiLanguage.value = language
                    }
                }
        }
    }

    fun current(): Session = _session.value

    fun currentApiLanguage(): String = _apiLanguage.value

    // Reads one snapshot itself rather than waiting for the collector, so the returned session is
    // current at once.
    suspend fun load(): Session {
        val preferences = context.sessionDataStore.data.first()
        val session = Session(
            preferences[tokenKey]?.takeIf(String::isNotBlank),
            preferences[emailKey]?.takeIf(String::isNotBlank),
        )
        _session.value = session
        return session
    }

    suspend fun save(token: String, email: String) {
        context.sessionDataStore.edit {
            it[tokenKey] = token
            it[emailKey] = email
        }
        // Set directly, as load() does, so the caller reads the signed-in session at once.
        _session.value = Session(token, email)
    }

    // Only the collector in init carries the new token into session, so current() may still show
    // the old token right after this returns.
    suspend fun updateToken(token: String) {
        context.sessionDataStore.edit { it[tokenKey] = token }
    }

    suspend fun saveApiLanguage(language: String) {
        context.sessionDataStore.edit { it[languageKey] = language }
        _apiLanguage.value = language
    }

    // The language is kept; session becomes Session(null, null) only once the collector sees this
    // edit.
    suspend fun clear() {
        context.sessionDataStore.edit {
            it.remove(tokenKey)
            it.remove(emailKey)
        }
    }
}
