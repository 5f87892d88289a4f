/*
 * Drives an email-and-code sign-in screen. Typed input goes into one LoginUiState held in a
 * StateFlow. sendCaptcha and login check that state, set a busy flag, run a repository call in
 * viewModelScope and write the result back into the state. A successful code request starts a
 * sixty-second countdown that blocks further requests until it reaches zero. Failures are split
 * into network and server errors, and the failure's display message is kept alongside.
 */
package com.seltaren.android.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.seltaren.android.AppContainer
import com.seltaren.android.data.remote.ApiFailure
import com.seltaren.android.data.remote.displayMessage
import com.seltaren.android.data.repository.AuthRepository
import com.seltaren.android.data.repository.SettingsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(
    private val authRepository: AuthRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    /**
     * All writes go through update, which applies each change atomically, so the coroutines here
     * don't overwrite each other's fields.
     */
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    private var cooldownJob: Job? = null

    fun onEmailChange(value: String) {
        // Clearing error and serverMessage on every keystroke hides a stale message as soon as the
        // user edits.
        _state.update { it.copy(email = value, error = null, serverMessage = null) }
    }

    fun onCaptchaChange(value: String) {
        // Keep digits only, at most six of them.
        _state.update { it.copy(captcha = value.filter { c -> c.isDigit() }.take(6), error = null) }
    }

    fun sendCaptcha() {
        val email = _state.value.email.trim()
        if (!isValidEmail(email)) {
            _state.update { it.copy(error = LoginError.INVALID_EMAIL) }
            return
        }
        // This runs after email validation, so a bad email still shows an error during cooldown.
        // Both an in-flight request and a running countdown block duplicate sends.
        if (_state.value.sending || _state.value.cooldown > 0) return
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            authRepository.sendCaptcha(email)
                .onSuccess {
                    _state.update { s -> s.copy(sending = false, codeSent = true) }
                    startCooldown(60)
                }
                .onFailure { throwable ->
                    val error = if (throwable.isNetworkFailure()) LoginError.NETWORK else LoginError.SERVER
                    _state.update {
                        it.copy(sending = false, error = error, serverMessage = throwable.displayMessage())
                    }
                }
        }
    }

    fun login() {
        val s = _state.value
        // s is a snapshot, so the request uses the email and code as they were at this call, even
        // if the user keeps typing.
        if (s.submitting) return
        if (!isValidEmail(s.email.trim())) {
            _state.update { it.copy(error = LoginError.INVALID_EMAIL) }
            return
        }
        // onCaptchaChange already keeps only digits and caps them at six, so a length of six means
        // a complete code.
        if (s.captcha.length != 6) {
            _state.update { it.copy(error = LoginError.CODE_REQUIRED) }
            return
        }
        _state.update { it.copy(submitting = true, error = null) }
        viewModelScope.launch {
            authRepository.login(s.email.trim(), s.captcha)
                .onSuccess {
                    // Settings sync runs before signedIn is set, so anything reacting to signedIn
                    // sees it already done.
                    settingsRepository.syncFromServer()
                    _state.update { it.copy(submitting = false, signedIn = true) }
                }
                .onFailure { throwable ->
                    val error = if (throwable.isNetworkFailure()) LoginError.NETWORK else LoginError.SERVER
                    _state.update {
                        it.copy(submitting = false, error = error, serverMessage = throwable.displayMessage())
                    }
                }
        }
    }

    // Counts the resend cooldown down once per second, replacing any running countdown.
    private fun startCooldown(seconds: Int) {
        // Cancelling the old job first stops two countdowns from writing cooldown in turn.
        cooldownJob?.cancel()
        cooldownJob = viewModelScope.launch {
            var remaining = seconds
            while (remaining > 0) {
                // With seconds = 60, this writes 60, 59 and so on down to 1, one value per second.
                // The final write sets 0 and unblocks sendCaptcha.
                _state.update { it.copy(cooldown = remaining) }
                delay(1000)
                remaining--
            }
            _state.update { it.copy(cooldown = 0) }
        }
    }

    private fun isValidEmail(email: String): Boolean =
        email.contains('@') && email.substringAfter('@').contains('.') && email.length >= 5

    /**
     * Only an ApiFailure with isNetwork set counts as a network failure. Any other throwable is
     * reported as SERVER.
     */
    private fun Throwable.isNetworkFailure(): Boolean = this is ApiFailure && isNetwork

    companion object {
        /**
         * This builds the view model from the container's shared auth and settings repositories.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory = viewModelFactory {
            initializer { LoginViewModel(container.authRepository, container.settingsRepository) }
        }
    }
}
