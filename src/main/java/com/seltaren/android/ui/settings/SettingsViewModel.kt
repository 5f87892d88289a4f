/*
 * Keeps one SettingsUiState flow in step with stored settings and the auth session, and passes
 * screen actions back to the repositories. A logged-in session triggers a profile and subscription
 * fetch, while a logged-out one clears both. Every action runs in viewModelScope, so it is
 * cancelled when the view model is cleared.
 */
package com.seltaren.android.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.seltaren.android.AppContainer
import com.seltaren.android.data.repository.AuthRepository
import com.seltaren.android.data.repository.SettingsRepository
import com.seltaren.android.domain.model.AppSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs the Settings screen. Owns local [AppSettings] reads/writes and, when
 * logged in, loads the account profile + subscription.
 */
class SettingsViewModel(
    private val settingsRepository: SettingsRepository,
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Each collector has its own launch, so neither waits for the other's flow to end.
            settingsRepository.settings.collect { settings ->
                _state.update { it.copy(settings = settings) }
            }
        }
        viewModelScope.launch {
            authRepository.session.collect { session ->
                _state.update { it.copy(session = session) }
                // loadAccount runs inside this collector, so a later session value is handled only
                // after the fetch returns.
                if (session.isLoggedIn) loadAccount() else _state.update { it.copy(profile = null, subscription = null) }
            }
        }
    }

    fun update(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch { settingsRepository.update(transform) }
    }

    /**
     * Applies the app language and mirrors it into local settings.
     */
    fun setAppLanguage(tag: String) {
        viewModelScope.launch {
            // The language is applied before it is stored; if applying throws, the stored setting
            // stays unchanged.
            settingsRepository.applyAppLanguage(tag)
            settingsRepository.update { it.copy(appLanguage = tag) }
        }
    }

    fun signOut() {
        viewModelScope.launch { authRepository.logout() }
    }

    private suspend fun loadAccount() {
        _state.update { it.copy(loadingAccount = true) }
        // getOrNull turns a failed call into null, so the screen shows no profile rather than
        // failing; the two fetches run one after the other.
        val profile = authRepository.profile().getOrNull()
        val subscription = authRepository.subscription().getOrNull()
        _state.update {
            it.copy(profile = profile, subscription = subscription, loadingAccount = false)
        }
    }

    companion object {
        /**
         * Builds the view model from the container's shared repositories.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                SettingsViewModel(container.settingsRepository, container.authRepository)
            }
        }
    }
}
