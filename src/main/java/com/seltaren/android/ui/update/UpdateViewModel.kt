package com.seltaren.android.ui.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.seltaren.android.AppContainer
import com.seltaren.android.data.repository.UpdateRepository
import com.seltaren.android.data.update.ApkDownloader
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives [UpdateDialog]: the dialog is shown while state.available is set. Created per Activity, so
 * the start check runs once per launch; Settings shares it for the manual check.
 */
class UpdateViewModel(
    private val repository: UpdateRepository,
    private val downloader: ApkDownloader,
) : ViewModel() {

    private val _state = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    init {
        check(manual = false)
    }

    /**
     * Looks for a newer version. The start check ([manual] false) stays silent unless there is one
     * the user has not skipped; a check from Settings also offers a skipped one and otherwise
     * reports UP_TO_DATE or FAILED in state.message.
     */
    fun check(manual: Boolean) {
        // A check during a download could swap the version the dialog is downloading.
        if (_state.value.checking || _state.value.downloading) return
        _state.update { it.copy(checking = true, message = null) }
        viewModelScope.launch {
            val result = repository.check(manual)
            val info = result.getOrNull()
            _state.update {
                when {
                    info != null -> it.copy(checking = false, available = info)
                    !manual -> it.copy(checking = false)
                    result.isSuccess -> it.copy(checking = false, message = UpdateMessage.UP_TO_DATE)
                    else -> it.copy(checking = false, message = UpdateMessage.FAILED)
                }
            }
        }
    }

    /** Downloads the offered APK; also the dialog's retry after a failure. */
    fun download() {
        val info = _state.value.available ?: return
        if (_state.value.downloading) return
        _state.update { it.copy(downloading = true, progress = 0f, downloadFailed = false, downloadedApk = null) }
        viewModelScope.launch {
            val apk = try {
                downloader.download(info) { progress -> _state.update { it.copy(progress = progress) } }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            _state.update { it.copy(downloading = false, downloadedApk = apk, downloadFailed = apk == null) }
        }
    }

    /** Hides the dialog and stops the start check from offering this version again. */
    fun skip() {
        val info = _state.value.available ?: return
        repository.skip(info)
        dismiss()
    }

    fun dismiss() {
        _state.update { it.copy(available = null, progress = 0f, downloadedApk = null, downloadFailed = false) }
    }

    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory = viewModelFactory {
            initializer { UpdateViewModel(container.updateRepository, container.apkDownloader) }
        }
    }
}
