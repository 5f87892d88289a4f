/*
 * Keeps the video library screen state in one StateFlow and sends imported video ids through a
 * one-shot SharedFlow. Each session the auth repository emits reloads the video list. Refresh, a
 * finished import and a delete also reload it, using the current session value. An import reports
 * its pipeline stages into the state while it runs, and the importing flag allows only one import
 * at a time.
 */
package com.seltaren.android.ui.home

import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.seltaren.android.AppContainer
import com.seltaren.android.R
import com.seltaren.android.data.repository.AuthRepository
import com.seltaren.android.data.repository.VideoRepository
import com.seltaren.android.domain.model.Session
import com.seltaren.android.domain.model.VideoItem

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the video library. Videos come from the video repository; the session comes
 * from the auth repository; importing a video runs the import pipeline and reports the
 * new video id for auto-navigation.
 */
class HomeViewModel(
    private val videoRepository: VideoRepository,
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    /**
     * The one-slot buffer lets tryEmit succeed without suspending while a collector is busy. With
     * no replay, an id emitted while nobody collects is dropped.
     */
    private val _imported = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /** Emits the id of a freshly-imported video so the screen can open the player. */
    val imported: SharedFlow<String> = _imported.asSharedFlow()

    init {
        viewModelScope.launch {
            authRepository.session.collect { session ->
                _state.update { it.copy(session = session) }
                // Session and video list are written together in load, so the screen never shows
                // videos paired with a stale session.
                load(session)
            }
        }
    }

    fun refresh() {
        viewModelScope.launch { load(authRepository.session.value) }
    }

    /** Import the picked file as a new video, reporting pipeline stages as they run. */
    fun importVideo(uri: Uri) {
        // The flag is set synchronously before launching, so a second pick during an import
        // returns here.
        if (_state.value.importing) return
        _state.update { it.copy(importing = true, stage = null, error = null) }
        viewModelScope.launch {
            val result = videoRepository.importVideo(uri) { stage ->
                _state.update { it.copy(stage = stage) }
            }
            result.onSuccess { video ->
                load(authRepository.session.value)
                // Emitted after load, so the list already holds the new video when the screen
                // navigates to it.
                _imported.tryEmit(video.id)
            }.onFailure {
                _state.update { it.copy(importing = false, stage = null, error = R.string.error_import_failed) }
            }
            // This also runs after a failure, clearing importing and stage again but leaving the
            // error for clearError.
            _state.update { it.copy(importing = false, stage = null) }
        }
    }

    fun delete(video: VideoItem) {
        viewModelScope.launch {
            videoRepository.delete(video)
            load(authRepository.session.value)
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    private suspend fun load(session: Session) {
        val videos = videoRepository.videos()
        _state.update { it.copy(loading = false, videos = videos, session = session) }
    }

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory = viewModelFactory {
            initializer { HomeViewModel(container.videoRepository, container.authRepository) }
        }
    }
}
