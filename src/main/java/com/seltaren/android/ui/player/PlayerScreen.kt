/*
 * Plays one video and renders its subtitles from PlayerViewModel state. VideoPlayer polls the
 * playback position every 100 ms and passes it to onPosition; the view model answers with
 * currentSentence and wordIndex, which the text rows render. Tapping a word calls selectWord, and
 * the panel then shows that word until clearSelection. The font, speed and visibility controls
 * write through updateSettings, and the updated settings flow back into the scale, the player
 * speed and what is shown. Everything after the loading and error rows waits for a non-null video.
 */
package com.seltaren.android.ui.player

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.seltaren.android.AppContainer
import com.seltaren.android.R
import com.seltaren.android.domain.model.LanguageCatalog
import com.seltaren.android.domain.model.SubtitleFontSize
import com.seltaren.android.domain.model.VideoKind
import com.seltaren.android.ui.settings.Choices
import com.seltaren.android.ui.settings.FONT_LABELS
import com.seltaren.android.ui.settings.SPEEDS
import com.seltaren.android.ui.settings.Toggle
import com.seltaren.android.ui.theme.ExColors
import kotlinx.coroutines.delay

// MARK: - PlayerScreen
// Plays one video with its current subtitle line, word highlighting and word look-up.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun PlayerScreen(
    container: AppContainer,
    videoId: String,
    onBack: () -> Unit,
    viewModel: PlayerViewModel = viewModel(factory = PlayerViewModel.factory(container, videoId)),
) {
    // Settings come inside the same state, so a change made through updateSettings reaches the
    // player and the text rows together.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val settings = state.settings
    val context = LocalContext.current
    val onBg = MaterialTheme.colorScheme.onBackground
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(state.video?.title.orEmpty(), maxLines = 1) },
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
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (state.loading) CircularProgressIndicator(color = ExColors.Main)
            state.error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
            // While video is null, the early return leaves only the spinner and error visible: no
            // player, subtitles or controls.
            val video = state.video ?: return@Column
            // A YouTube item has no local file: its resolved audio stream is what plays.
            val source = if (video.kind == VideoKind.YOUTUBE) video.audioUrl ?: video.uri else video.uri
            // A YouTube item without an audioUrl falls back to its uri. Because the player's view
            // and prepared player are remembered per source, a new source gets a new VideoView.
            VideoPlayer(source, settings.playbackSpeed, viewModel::onPosition)

            // ---- Current line ----
            val scale = settings.fontSize.scale
            val sentence = state.currentSentence
            // With no track, a message replaces the subtitles. With a track but no current
            // sentence, for example between lines, nothing is shown.
            if (state.track == null) {
                Text(stringResource(R.string.player_no_subtitles), color = muted)
            } else if (sentence != null) {
                if (settings.showReading && sentence.reading.isNotBlank()) {
                    // All subtitle sizes are multiplied by the font scale; with a scale of 1.5,
                    // the reading is 21 sp, words 33 sp and the translation 24 sp.
                    Text(sentence.reading, color = muted, fontSize = (14 * scale).sp)
                }
                // A sentence without word timings shows as plain text, with no highlight and no
                // tap look-up.
                if (sentence.words.isEmpty()) {
                    Text(sentence.text, color = onBg, fontSize = (22 * scale).sp)
                } else {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The word whose index equals wordIndex is drawn bold in the main color;
                        // an index outside the word list highlights nothing.
                        sentence.words.forEachIndexed { i, word ->
                            Text(
                                word.text,
                                color = if (i == state.wordIndex) ExColors.Main else onBg,
                                fontSize = (22 * scale).sp,
                                fontWeight = if (i == state.wordIndex) FontWeight.Bold else FontWeight.Normal,
                                modifier = Modifier.clickable { viewModel.selectWord(sentence, word) },
                            )
                        }
                    }
                }
                if (settings.showSecondSubtitle) {
                    // The second line shows only when the sentence has a translation for the
                    // chosen language or its fallback key.
                    sentence.translationFor(settings.secondSubtitleLanguage)?.let {
                        Text(it, color = muted, fontSize = (16 * scale).sp)
                    }
                }
            }

            // ---- Tapped word ----
            state.selected?.let { selected ->
                val word = selected.word
                // The tapped word's translation is looked up by the current target language, so
                // changing that setting changes the panel.
                val target = settings.targetLanguage
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(12.dp),
                ) {
                    // The panel stays until clearSelection, even after playback moves to another
                    // line.
                    Text(word.text, color = onBg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    if (word.reading.isNotBlank()) Text(word.reading, color = muted)
                    if (word.pronunciation.isNotBlank()) Text(word.pronunciation, color = muted)
                    // Same fallback as a line's translationFor: the catalog's key for the target.
                    (word.translations[target] ?: word.translations[LanguageCatalog.fallbackKey(target)])
                        ?.let { Text(it, color = onBg) }
                    TextButton(onClick = viewModel::clearSelection) {
                        Text(stringResource(R.string.player_close), color = ExColors.Main)
                    }
                }
            }

            // ---- Player settings (the same controls and stored values as the Settings screen) ----
            Text(stringResource(R.string.settings_font_size), color = onBg)
            // FONT_LABELS.getValue throws for a missing key, so every SubtitleFontSize entry needs
            // a label there.
            Choices(SubtitleFontSize.entries, settings.fontSize, { stringResource(FONT_LABELS.getValue(it)) }) { v ->
                viewModel.updateSettings { it.copy(fontSize = v) }
            }
            Text(stringResource(R.string.settings_speed), color = onBg)
            // The label uses the float's toString, so 1.5f shows "1.5" and 1f shows "1.0".
            Choices(SPEEDS, settings.playbackSpeed, { stringResource(R.string.settings_speed_value, it.toString()) }) { v ->
                viewModel.updateSettings { it.copy(playbackSpeed = v) }
            }
            Toggle(R.string.settings_show_reading, settings.showReading) { v ->
                viewModel.updateSettings { it.copy(showReading = v) }
            }
            Toggle(R.string.settings_show_second, settings.showSecondSubtitle) { v ->
                viewModel.updateSettings { it.copy(showSecondSubtitle = v) }
            }

            // ---- Actions ----
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Regenerate is disabled while regenerating, so only one request runs from this
                // button; a small spinner sits beside it.
                TextButton(onClick = viewModel::regenerate, enabled = !state.regenerating) {
                    Text(stringResource(R.string.player_regenerate), color = ExColors.Main)
                }
                if (state.regenerating) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = ExColors.Main, strokeWidth = 2.dp)
                }
            }
            // The chooser always resolves, so a device without another player does not crash.
            TextButton(onClick = { context.startActivity(Intent.createChooser(container.openVideo(video.uri), null)) }) {
                // Open with passes video.uri, not the YouTube audio stream chosen for the player
                // above.
                Text(stringResource(R.string.player_open_with), color = ExColors.Main)
            }
        }
    }
}

// The framework VideoView: starts when prepared, at [speed], and reports the position while playing.
@Composable
private fun VideoPlayer(source: String, speed: Float, onPosition: (Long) -> Unit) {
    // The prepared listener is installed once, when the view is created, so it reads currentSpeed
    // to get the speed at the moment of preparation rather than the one at creation.
    val context = LocalContext.current
    val currentSpeed by rememberUpdatedState(speed)
    // The player reference is keyed by source: it resets to null for a new source and is set once
    // that source is prepared.
    var player by remember(source) { mutableStateOf<MediaPlayer?>(null) }
    val view = remember(source) {
        VideoView(context).apply {
            setMediaController(MediaController(context))
            setOnPreparedListener { mp ->
                mp.playbackParams = mp.playbackParams.setSpeed(currentSpeed)
                player = mp
                // This is VideoView's start, which plays through the prepared player.
                start()
            }
            // The listeners are attached before the URI is set, so they are in place when
            // preparation begins.
            setVideoURI(Uri.parse(source))
        }
    }
    // A speed change applies to a running player; a paused one takes it when it starts again.
    LaunchedEffect(player, speed) {
        // The effect reruns when the player arrives or the speed changes.
        player?.takeIf { view.isPlaying }?.let { it.playbackParams = it.playbackParams.setSpeed(speed) }
    }
    // Polling runs for as long as the view stays in composition. While paused, nothing is
    // reported, so the view model keeps the last position. The highlight can lag real playback by
    // up to about 100 ms.
    LaunchedEffect(view) {
        while (true) {
            if (view.isPlaying) onPosition(view.currentPosition.toLong())
            delay(100)
        }
    }
    // When the AndroidView is released, stopPlayback stops the video and frees its player. The
    // width fills the screen and the height follows from the 16:9 ratio.
    AndroidView(
        factory = { view },
        onRelease = { it.stopPlayback() },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f),
    )
}
