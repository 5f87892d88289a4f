/*
 * A view model behind a language picker that edits one of three settings, chosen by the field
 * string passed to the factory. On creation it reads the settings once and publishes the option
 * list and the current code through state. The app field uses a fixed catalog with an empty-code
 * option prepended, while the other fields load their list from the language repository. select
 * stores the chosen code in the matching setting, then updates the selection in state.
 */
package com.seltaren.android.ui.language

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.seltaren.android.AppContainer
import com.seltaren.android.data.repository.LanguageRepository
import com.seltaren.android.data.repository.SettingsRepository
import com.seltaren.android.domain.model.LanguageCatalog
import com.seltaren.android.domain.model.LanguageOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Field keys matched by the when blocks below; any other value gives an empty selection and makes
 * select write no setting.
 */
const val FIELD_SECOND = "second"

const val FIELD_TARGET = "target"

const val FIELD_APP = "app"

class LanguageViewModel(
    private val field: String,
    private val languageRepository: LanguageRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(LanguageUiState())
    val state: StateFlow<LanguageUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // first() takes a single snapshot, so later settings changes do not refresh this
            // screen.
            val settings = settingsRepository.settings.first()
            val selected = when (field) {
                FIELD_SECOND -> settings.secondSubtitleLanguage
                FIELD_TARGET -> settings.targetLanguage
                FIELD_APP -> settings.appLanguage
                else -> ""
            }
            // The app field returns early and never calls languageRepository.load, so usedFallback
            // stays at its default.
            if (field == FIELD_APP) {
                // The extra option with empty code and label heads the list, ahead of the catalog
                // entries.
                _state.value = LanguageUiState(
                    loading = false,
                    languages = listOf(LanguageOption("", "")) + LanguageCatalog.appLanguages,
                    selected = selected,
                )
                return@launch
            }
            val options = languageRepository.load()
            _state.value = LanguageUiState(
                loading = false,
                languages = options,
                selected = selected,
                // Getting the built-in list back means the full list could not be loaded.
                usedFallback = options == LanguageCatalog.builtIn,
            )
        }
    }

    fun select(code: String) {
        viewModelScope.launch {
            when (field) {
                FIELD_SECOND -> settingsRepository.update {
                    it.copy(secondSubtitleLanguage = code)
                }
                FIELD_TARGET -> settingsRepository.update {
                    it.copy(targetLanguage = code)
                }
                FIELD_APP -> {
                    // The app language is applied before it is saved to settings.
                    settingsRepository.applyAppLanguage(code)
                    settingsRepository.update { it.copy(appLanguage = code) }
                }
            }
            // Runs only after the write has finished; for an unknown field the selection still
            // changes though nothing is stored.
            _state.value = _state.value.copy(selected = code)
        }
    }

    companion object {
        /**
         * Each view model serves one field, so callers need a separate factory per field.
         */
        fun factory(container: AppContainer, field: String): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                LanguageViewModel(
                    field = field,
                    languageRepository = container.languageRepository,
                    settingsRepository = container.settingsRepository,
                )
            }
        }
    }
}
