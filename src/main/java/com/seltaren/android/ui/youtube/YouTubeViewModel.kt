/*
 * Drives the link-import screen through one state flow that the screen observes. The session's
 * login status is mirrored into that flow for the ViewModel's lifetime. Parsing checks the URL's
 * prefix before asking the repository to resolve it in viewModelScope, then stores either the new
 * video id or an error message. Every change goes through update, so each writer alters only its
 * own fields.
 */
package com.seltaren.android.ui.youtube

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.seltaren.android.AppContainer
import com.seltaren.android.R
import com.seltaren.android.data.local.SessionStore
import com.seltaren.android.data.repository.YouTubeRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class YouTubeViewModel(
    private val repository: YouTubeRepository,
    sessionStore: SessionStore,
) : ViewModel() {
    private val _state = MutableStateFlow(YouTubeUiState())
    val state: StateFlow<YouTubeUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Each emitted session replaces only signedIn and leaves the rest of the state
            // untouched.
            sessionStore.session.collect { session ->
                _state.update { it.copy(signedIn = session.isLoggedIn) }
            }
        }
    }

    /**
     * Typing clears any earlier message so an old error disappears as the URL is edited.
     */
    fun onUrlChange(value: String) = _state.update { it.copy(url = value, message = null) }

    fun parse() {
        val url = _state.value.url.trim()
        // A blank URL or a resolve already in progress makes parse do nothing, so no second
        // request starts.
        if (url.isBlank() || _state.value.loading) return
        if (!isYouTubeUrl(url)) {
            _state.update { it.copy(message = R.string.error_unsupported_link) }
            return
        }
        // Loading is set before the launch, so a repeated parse call returns early at the guard
        // above.
        _state.update { it.copy(loading = true, message = null) }
        viewModelScope.launch {
            // Both outcomes reset loading; success sets createdVideoId, failure sets the import
            // error.
            repository.resolve(url)
                .onSuccess { video ->
                    _state.update { it.copy(loading = false, createdVideoId = video.id) }
                }
                .onFailure {
                    _state.update { state -> state.copy(loading = false, message = R.string.error_youtube_import) }
                }
        }
    }

    private fun isYouTubeUrl(url: String): Boolean {
        return url.startsWith("https://www.youtube.com/") ||
            url.startsWith("https://m.youtube.com/") ||
            url.startsWith("https://youtu.be/")
    }

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                YouTubeViewModel(container.youTubeRepository, container.sessionStore)
            }
        }
    }
}
