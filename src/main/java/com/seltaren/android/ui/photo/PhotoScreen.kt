/*
 * Lets the user pick an image, choose a language chip and hand both to
 * PhotoToVideoViewModel.process. The view model's state then drives the stage row, the recognized
 * text and the error line. The picked bitmap is held only with remember, while the language code
 * uses rememberSaveable and survives recreation. The created video id is passed on every
 * composition to OpenCreatedVideo with onNavigate. PhotoStage values are mapped to labels by an
 * exhaustive when.
 */
package com.seltaren.android.ui.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.seltaren.android.AppContainer
import com.seltaren.android.R
import com.seltaren.android.data.photo.PhotoStage
import com.seltaren.android.domain.model.LanguageCatalog
import com.seltaren.android.ui.OpenCreatedVideo
import com.seltaren.android.ui.theme.ExColors

// MARK: - PhotoScreen
// Pick a photo of text and a language (or auto), then make a lesson video from it.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun PhotoScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: PhotoToVideoViewModel = viewModel(
        factory = PhotoToVideoViewModel.factory(container, LocalContext.current),
    ),
) {
    // The state is collected with the lifecycle, so progress made while the screen is hidden shows
    // on return.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The bitmap uses remember, not rememberSaveable, so a rotation or recreation clears the
    // picked image and disables the create button until the user picks again.
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    // "auto" lets the processor detect the language from the recognised text.
    var language by rememberSaveable { mutableStateOf("auto") }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Each pick replaces the previous bitmap. If the stream cannot be opened or the data
            // cannot be decoded, the result is null, which clears the preview and disables create.
            // The use call closes the stream.
            bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
        }
    }
    // OpenCreatedVideo receives the current id on each recomposition, together with the navigation
    // callback.
    OpenCreatedVideo(state.createdVideoId, onNavigate)

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.photo_title), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("‹", color = ExColors.Main, fontSize = 28.sp) }
                },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The picker shows only image types; what counts as an image is left to the system
            // picker.
            TextButton(onClick = { picker.launch("image/*") }) {
                Text(stringResource(R.string.photo_pick), color = ExColors.Main)
            }
            bitmap?.let {
                // The preview keeps the image's own aspect ratio but is capped at 240 dp tall.
                Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.heightIn(max = 240.dp))
            }
            Text(stringResource(R.string.photo_language), color = MaterialTheme.colorScheme.onBackground)
            // The "auto" chip comes first. The built-in catalog follows in its own order, and the
            // one selected chip is the one whose code equals language.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = language == "auto",
                    onClick = { language = "auto" },
                    label = { Text(stringResource(R.string.photo_auto)) },
                )
                // Each chip stores the option's lang code, which is the value process receives.
                LanguageCatalog.builtIn.forEach { option ->
                    FilterChip(
                        selected = language == option.lang,
                        onClick = { language = option.lang },
                        label = { Text(option.name) },
                    )
                }
            }
            // The button is enabled only with a bitmap and while no processing runs. The
            // bitmap?.let in onClick also skips the call if the bitmap is gone.
            Button(
                onClick = { bitmap?.let { viewModel.process(it, language) } },
                enabled = bitmap != null && !state.processing,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = ExColors.Main, contentColor = Color.White),
            ) {
                Text(stringResource(R.string.photo_create))
            }
            // The stage row stays while stage is non-null, so the last stage, such as DONE,
            // remains visible after processing stops; the spinner shows only while processing.
            state.stage?.let { stage ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (state.processing) {
                        CircularProgressIndicator(Modifier.size(16.dp), color = ExColors.Main, strokeWidth = 2.dp)
                    }
                    Text(stringResource(stageLabel(stage)), color = MaterialTheme.colorScheme.onBackground)
                }
            }
            // Blank recognized text, including whitespace only, is hidden.
            if (state.recognizedText.isNotBlank()) {
                Text(state.recognizedText, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The error is a string resource id resolved here; this screen offers no button to
            // dismiss it.
            state.error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        }
    }
}

/**
 * The when has no else branch, so a new PhotoStage value fails compilation until it has a label.
 */
private fun stageLabel(stage: PhotoStage): Int = when (stage) {
    PhotoStage.RECOGNIZING -> R.string.photo_stage_recognizing
    PhotoStage.SPEAKING -> R.string.photo_stage_speaking
    PhotoStage.COMPOSING -> R.string.photo_stage_composing
    PhotoStage.SAVING -> R.string.photo_stage_saving
    PhotoStage.DONE -> R.string.photo_stage_done
}
