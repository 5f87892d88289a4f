/*
 * Lists the languages for one setting, chosen by field, from LanguageViewModel's state, and writes
 * a tapped choice back through select. The title follows field: FIELD_APP and FIELD_SECOND have
 * their own strings, and any other value gets the target-language title. A loading spinner and a
 * usedFallback note sit above the rows. A row counts as selected when its code equals
 * state.selected.
 */
package com.seltaren.android.ui.language

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.seltaren.android.AppContainer
import com.seltaren.android.R
import com.seltaren.android.ui.theme.ExColors

// One language picker; field says which setting it reads and writes.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguageScreen(
    container: AppContainer,
    field: String,
    onBack: () -> Unit,
    viewModel: LanguageViewModel = viewModel(factory = LanguageViewModel.factory(container, field)),
) {
    // The state is collected with the lifecycle, so a selection saved while the screen is hidden
    // appears when it returns.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Any field value other than the two named constants, including an unexpected one, falls to
    // the target-language title.
    val title = when (field) {
        FIELD_APP -> R.string.language_app
        FIELD_SECOND -> R.string.language_second
        else -> R.string.language_target
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("‹", color = ExColors.Main, fontSize = 28.sp) }
                },
            )
        },
    ) { inner ->
        LazyColumn(Modifier.fillMaxSize().padding(inner)) {
            // The spinner is its own item, shown above whatever languages are already in state
            // rather than replacing them.
            if (state.loading) item { CircularProgressIndicator(Modifier.padding(24.dp), color = ExColors.Main) }
            // The note shows only when the view model sets usedFallback, and it sits above the
            // list for as long as that flag holds.
            if (state.usedFallback) {
                item {
                    Text(
                        stringResource(R.string.language_fallback),
                        Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
            }
            // Rows are keyed by language code, so the codes in one list must be unique. The app
            // list's empty code is a valid key as long as it appears once.
            items(state.languages, key = { it.lang }) { option ->
                val selected = option.lang == state.selected
                // selectable makes the whole row the tap target and reports it as a radio button
                // to accessibility services.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(selected, role = Role.RadioButton) { viewModel.select(option.lang) }
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so the radio button takes no taps of its own; taps go to the
                    // row and then to select.
                    RadioButton(selected, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = ExColors.Main))
                    Text(
                        // The app list's empty code stands for the system language.
                        option.name.ifBlank { stringResource(R.string.language_system) },
                        Modifier.padding(start = 12.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 16.sp,
                    )
                }
            }
        }
    }
}
