/*
 * Holds the player screen state: the video, its subtitle track, the app settings and the cue and
 * word under the playhead, all in one PlayerUiState flow. On creation it starts two coroutines,
 * one that copies every settings emission into the state and one that loads the video and
 * subtitles. The UI reports playback positions and word taps, and can ask for the subtitles to be
 * rebuilt. Every change goes through _state.update, so concurrent writers each apply their copy to
 * the latest state.
 */
package com.seltaren.android.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.seltaren.android.AppContainer
import com.seltaren.android.R
import com.seltaren.android.data.repository.SettingsRepository
import com.seltaren.android.data.repository.VideoRepository
import com.seltaren.android.domain.model.SubtitleItem
import com.seltaren.android.domain.model.WordTiming
import com.seltaren.android.domain.model.indexOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.seltaren.android.domain.model.AppSettings

class PlayerViewModel(
    private val videoId: String,
    private val videoRepository: VideoRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            settingsRepository.settings.collect { s ->
                _state.update { it.copy(settings = s) }
            }
        }
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        val video = videoRepository.video(videoId)
        // A missing video ends loading with an error and leaves video and track unset.
        if (video == null) {
            _state.update { it.copy(loading = false, error = R.string.error_video_not_found) }
            return
        }
        var track = videoRepository.subtitles(videoId)
        // If preparation fails, the error is recorded but the track is still re-read, so it may
        // stay null.
        if (track == null) {
            // Imported sin subtítulos todavía: los generamos en primer play.
            runCatching { videoRepository.prepareSubtitles(video) }
                .onFailure { _state.update { it.copy(error = R.string.error_subtitles) } }
            track = videoRepository.subtitles(videoId)
        }
        // Loading is cleared even when track is null, so the UI must handle a video with no
        // subtitles.
        _state.update { it.copy(loading = false, video = video, track = track) }
    }

    /** Actualiza índice de cue y palabra bajo el playhead. */
    fun onPosition(positionMs: Long) {
        val cur = _state.value
        val track = cur.track ?: return
        val subtitleIndex = track.indexOf(positionMs)
        // An out-of-range cue index gives null and so -1. Words match on the half-open range
        // [startMs, endMs), so with words 1000–1400 and 1400–1800 a position of 1400 picks index
        // 1.
        val wordIndex = track.items.getOrNull(subtitleIndex)
            ?.words
            ?.indexOfFirst { positionMs >= it.startMs && positionMs < it.endMs }
            ?: -1
        // Skips the update when neither index changed, since this runs on every position report.
        if (subtitleIndex != cur.subtitleIndex || wordIndex != cur.wordIndex) {
            _state.update { it.copy(subtitleIndex = subtitleIndex, wordIndex = wordIndex) }
        }
    }

    fun selectWord(sentence: SubtitleItem, word: WordTiming) {
        _state.update { it.copy(selected = SelectedWord(sentence, word)) }
    }

    fun clearSelection() {
        _state.update { it.copy(selected = null) }
    }

    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch { settingsRepository.update(transform) }
    }

    /** Regenera los subtítulos del vídeo actual. */
    fun regenerate() {
        val video = _state.value.video ?: return
        // Ignores calls while a regeneration is already running.
        if (_state.value.regenerating) return
        _state.update { it.copy(regenerating = true) }
        viewModelScope.launch {
            runCatching {
                val refreshed = videoRepository.prepareSubtitles(video)
                val track = videoRepository.subtitles(refreshed.id)
                // Indices are reset because the old ones point into the previous track.
                _state.update { it.copy(track = track, subtitleIndex = -1, wordIndex = -1, error = null) }
            }.onFailure { _state.update { it.copy(error = R.string.error_subtitles) } }
            // Runs after success or failure, so the flag is always released.
            _state.update { it.copy(regenerating = false) }
        }
    }

    companion object {
        fun factory(container: AppContainer, videoId: String): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    PlayerViewModel(videoId, container.videoRepository, container.settingsRepository)
                }
            }
    }
}
