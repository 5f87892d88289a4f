/*
 * Renders the video library from HomeViewModel's state and sends each action on to the view model
 * (refresh, import, delete, clear error) or out through onNavigate as a route string. Everything
 * sits in one LazyColumn. A header item comes first, then optional import-progress and error rows,
 * then exactly one of a spinner, an empty message or the video rows. A finished import comes back
 * as an id on the view model's imported flow, which opens the player. Video statuses and pipeline
 * stages become text through two exhaustive when functions.
 */
package com.seltaren.android.ui.home

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.seltaren.android.AppContainer
import com.seltaren.android.R
import com.seltaren.android.data.cloud.PipelineStage
import com.seltaren.android.domain.model.VideoItem
import com.seltaren.android.domain.model.VideoStatus
import com.seltaren.android.ui.Routes
import com.seltaren.android.ui.theme.ExColors

// MARK: - HomeScreen
// The library: the user's videos, the import through the system picker and the ways to the other
// screens. The start destination, so it has no back button.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    container: AppContainer,
    onNavigate: (String) -> Unit,
    viewModel: HomeViewModel = viewModel(factory = HomeViewModel.factory(container)),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so a
    // backgrounded screen stops reading state and picks up the latest value on return.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // OpenDocument grants a persistable read permission, which importVideo takes so the library
    // can play the file later.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.importVideo(uri)
    }
    // imported is not replayed, so each finished import opens the player once.
    LaunchedEffect(viewModel) {
        // The effect is keyed on the view model instance, so it does not restart on recomposition
        // and is cancelled when the screen leaves composition.
        viewModel.imported.collect { id -> onNavigate(Routes.player(id)) }
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.home_title), fontWeight = FontWeight.Bold) },
                actions = {
                    TextButton(onClick = viewModel::refresh) {
                        // The refresh button stays enabled during loading, so repeated taps each
                        // call refresh.
                        Text(stringResource(R.string.home_refresh), color = ExColors.Main)
                    }
                    TextButton(onClick = { onNavigate(Routes.SETTINGS) }) {
                        Text(stringResource(R.string.home_settings), color = ExColors.Main)
                    }
                },
            )
        },
    ) { inner ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The header item is always the first row, whatever the loading, error or list state
            // below it.
            item {
                val email = state.session.email
                // Copying email into a local lets the null check smart-cast. A session that is
                // logged in but has no email falls into the else branch and shows the sign-in
                // button.
                if (state.session.isLoggedIn && email != null) {
                    Text(
                        stringResource(R.string.home_signed_in, email),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                } else {
                    TextButton(onClick = { onNavigate(Routes.LOGIN) }) {
                        Text(stringResource(R.string.login_title), color = ExColors.Main)
                    }
                }
                Row {
                    // OpenDocument takes an array of MIME types. The button is disabled while
                    // importing, so this screen starts only one import at a time.
                    TextButton(onClick = { picker.launch(arrayOf("video/*")) }, enabled = !state.importing) {
                        Text(stringResource(R.string.home_import), color = ExColors.Main)
                    }
                    TextButton(onClick = { onNavigate(Routes.YOUTUBE) }) {
                        Text(stringResource(R.string.home_youtube), color = ExColors.Main)
                    }
                    TextButton(onClick = { onNavigate(Routes.PHOTO) }) {
                        Text(stringResource(R.string.home_photo), color = ExColors.Main)
                    }
                }
            }
            // The progress row sits above the error and list rows and is present only while
            // importing is true.
            if (state.importing) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), color = ExColors.Main, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        // With no stage reported yet, the generic importing text shows. Once a
                        // stage arrives, stageLabel maps it, for example RECOGNIZING to its
                        // recognizing string.
                        Text(
                            stringResource(state.stage?.let(::stageLabel) ?: R.string.home_importing),
                            color = MaterialTheme.colorScheme.onBackground,
                        )
                    }
                }
            }
            // The error is a string resource id, so it is resolved here in the current locale. It
            // stays until clearError is called.
            state.error?.let { error ->
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(error),
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 13.sp,
                            modifier = Modifier.weight(1f),
                        )
                        // clearError is passed as a bound reference, so the same view model
                        // handles every dismissal.
                        TextButton(onClick = viewModel::clearError) {
                            Text(stringResource(R.string.home_dismiss), color = ExColors.Main)
                        }
                    }
                }
            }
            when {
                // The order of the when matters: while loading is true, the spinner replaces the
                // list even when videos is not empty. In the else branch, rows are keyed by video
                // id, so ids must be unique because LazyColumn rejects a repeated key.
                state.loading -> item { CircularProgressIndicator(color = ExColors.Main) }
                // An empty list shows the empty message only once loading has finished.
                state.videos.isEmpty() -> item {
                    Text(stringResource(R.string.home_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                else -> items(state.videos, key = { it.id }) { video ->
                    VideoRow(
                        video = video,
                        onOpen = { onNavigate(Routes.player(video.id)) },
                        onDelete = { viewModel.delete(video) },
                    )
                }
            }
        }
    }
}

// One library entry: thumbnail, title, length and status; a tap opens the player.
@Composable
private fun VideoRow(video: VideoItem, onOpen: () -> Unit, onDelete: () -> Unit) {
    // The whole row is clickable and opens the player. The delete button inside it takes its own
    // taps, so deleting does not also open the player.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val thumbnail = rememberVideoThumbnail(video)
        // 96 by 54 dp is a 16:9 box, the same size for the image and its placeholder.
        val thumbModifier = Modifier.size(width = 96.dp, height = 54.dp)
        if (thumbnail != null) {
            Image(thumbnail.asImageBitmap(), contentDescription = null, modifier = thumbModifier)
        } else {
            // Keeps the row's layout while the thumbnail loads or when there is none.
            Box(thumbModifier.background(MaterialTheme.colorScheme.surfaceVariant))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(video.title, color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp)
            // The duration is truncated to whole seconds, then split into minutes and seconds. For
            // example, 125400 ms gives 125 s, which is 2 and 5. Minutes are not wrapped into
            // hours, so 3725 s shows as 62 and 5.
            val seconds = video.durationMs / 1000
            Text(
                stringResource(R.string.home_duration, seconds / 60, seconds % 60) + " · " +
                    stringResource(statusLabel(video.status)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
        // Delete calls the view model on a single tap; this screen asks for no confirmation.
        TextButton(onClick = onDelete) {
            Text(stringResource(R.string.home_delete), color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * The when has no else branch, so adding a VideoStatus value fails compilation until it is given a
 * label here.
 */
@StringRes
private fun statusLabel(status: VideoStatus): Int = when (status) {
    VideoStatus.PENDING -> R.string.status_pending
    VideoStatus.PROCESSING -> R.string.status_processing
    VideoStatus.READY -> R.string.status_ready
    VideoStatus.FAILED -> R.string.status_failed
}

/**
 * The same holds for PipelineStage. DONE has its own label even though it may be shown only
 * briefly.
 */
@StringRes
private fun stageLabel(stage: PipelineStage): Int = when (stage) {
    PipelineStage.EXTRACTING_AUDIO -> R.string.stage_extracting_audio
    PipelineStage.UPLOADING_AUDIO -> R.string.stage_uploading_audio
    PipelineStage.RECOGNIZING -> R.string.stage_recognizing
    PipelineStage.TRANSLATING -> R.string.stage_translating
    PipelineStage.PRONOUNCING -> R.string.stage_pronouncing
    PipelineStage.DONE -> R.string.stage_done
}
