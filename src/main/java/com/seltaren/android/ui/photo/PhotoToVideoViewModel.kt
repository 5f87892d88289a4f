/*
 * Runs one photo-to-video job at a time and publishes its progress as a StateFlow. process marks
 * the state busy and then, in viewModelScope, hands the bitmap to the processor, copying each
 * reported stage into the state. On success the stage becomes DONE and the new video's id is
 * stored. On failure the stage is cleared and an error resource is set. The recognizer and speech
 * engine are created here and released when the ViewModel is cleared.
 */
package com.seltaren.android.ui.photo

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.seltaren.android.AppContainer
import com.seltaren.android.R
import com.seltaren.android.data.photo.ImageAudioVideoComposer
import com.seltaren.android.data.photo.ImageTextRecognizer
import com.seltaren.android.data.photo.PhotoStage
import com.seltaren.android.data.photo.PhotoToVideoProcessor
import com.seltaren.android.data.photo.SpeechSynthesizer
import com.seltaren.android.data.repository.VideoRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 写真から学習動画を作る処理を UI へ橋渡しする。
 * 認識・音声合成・合成の各低レベル処理を [PhotoToVideoProcessor] に委ね、ここでは
 * 進行状態の公開とリソース解放だけを担う。
 */
class PhotoToVideoViewModel(
    repository: VideoRepository,
    context: Context,
) : ViewModel() {

    private val appContext: Context = context.applicationContext

    private val recognizer = ImageTextRecognizer()
    private val speech = SpeechSynthesizer(context)
    /**
     * Working files go under the context's cache dir in "photo", and finished videos go under its
     * files dir in "videos".
     */
    private val processor = PhotoToVideoProcessor(
        recognizer = recognizer,
        speech = speech,
        composer = ImageAudioVideoComposer(),
        repository = repository,
        cacheDir = File(context.cacheDir, "photo"),
        outputDir = File(context.filesDir, "videos"),
    )

    private val _state = MutableStateFlow(PhotoToVideoUiState())
    val state: StateFlow<PhotoToVideoUiState> = _state.asStateFlow()

    /** [bitmap] から選択言語 [language] の学習動画を作る。 */
    fun process(bitmap: Bitmap, language: String) {
        // A call made while a job is running returns at once and is not queued.
        if (_state.value.processing) return

        // Clears the previous run's stage, text and error; createdVideoId is kept until a later
        // success replaces it.
        _state.update { it.copy(processing = true, stage = null, recognizedText = "", error = null) }

        viewModelScope.launch {
            // The title comes from a string resource, so it follows the app's locale, not the
            // language argument.
            val title = appContext.getString(R.string.photo_lesson_title)
            // The stage callback lets the UI show progress while the processor works.
            val result = processor.process(bitmap, language, title) { stage ->
                _state.update { it.copy(stage = stage) }
            }
            result
                .onSuccess { video ->
                    _state.update {
                        // Setting processing to false lets process start a new job.
                        it.copy(
                            processing = false,
                            stage = PhotoStage.DONE,
                            createdVideoId = video.id,
                        )
                    }
                }
                .onFailure {
                    // The failure's cause is dropped, so the UI only ever gets this one message
                    // resource.
                    _state.update {
                        it.copy(
                            processing = false,
                            stage = null,
                            error = R.string.error_photo_create,
                        )
                    }
                }
        }
    }

    /**
     * The viewModelScope job is cancelled at this point, and the two helpers built in this class
     * are released.
     */
    override fun onCleared() {
        super.onCleared()
        recognizer.close()
        speech.shutdown()
    }

    companion object {
        fun factory(container: AppContainer, context: Context): ViewModelProvider.Factory =
            viewModelFactory {
                // The context is narrowed to the application context before the ViewModel is
                // built.
                initializer {
                    PhotoToVideoViewModel(container.videoRepository, context.applicationContext)
                }
            }
    }
}
