/*
 * Renders the update dialog as a view over the caller's UpdateInfo and UpdateUiState. Download,
 * retry, skip and dismiss are handed back through callbacks, while installing is done here through
 * ApkInstaller. Two remembered flags hold the install outcome locally, so they survive
 * recomposition but are not part of UpdateUiState. The body stacks status lines chosen by
 * independent flags, and the confirm button picks one action by priority.
 */
package com.seltaren.android.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.seltaren.android.R
import com.seltaren.android.data.update.ApkInstaller
import com.seltaren.android.domain.model.UpdateInfo

/**
 * Update prompt/progress dialog drawn from [UpdateUiState].
 *
 * States:
 *  1. **Available / failed** — "Download" / "Retry" + Cancel + "Skip this version".
 *  2. **Downloading** — progress bar; the dialog can't be dismissed.
 *  3. **Ready to install** — "Install"; without permission to install packages the dialog shows a
 *     hint and [ApkInstaller] opens the system settings screen.
 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    state: UpdateUiState,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
    onSkip: () -> Unit,
) {
    val context = LocalContext.current
    // Set when install permission is missing. Nothing here resets it, so the hint stays visible
    // while this dialog remains in the composition, even after permission is granted.
    var permissionHint by remember { mutableStateOf(false) }
    // Rewritten on every install attempt, so a later successful install clears an earlier failure
    // message.
    var installFailed by remember { mutableStateOf(false) }
    // Does nothing when no APK is downloaded. The Install button only appears when one is, so that
    // check is a guard. Permission is checked before installing; without it, the settings screen
    // opens instead of an install attempt.
    val install = {
        val apk = state.downloadedApk
        if (apk != null) {
            if (ApkInstaller.canInstall(context)) {
                installFailed = !ApkInstaller.install(context, apk)
            } else {
                permissionHint = true
                ApkInstaller.openPermissionSettings(context)
            }
        }
    }
    // Dismissal is ignored while a download is in flight.
    AlertDialog(
        onDismissRequest = { if (!state.downloading) onDismiss() },
        title = { Text(stringResource(R.string.update_available_title, info.versionName)) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Shows the installed version, while the title shows the offered one.
                Text(stringResource(R.string.update_available_body, state.currentVersion))
                if (info.notes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(info.notes, style = MaterialTheme.typography.bodySmall)
                }

                if (state.downloading) {
                    Spacer(Modifier.height(16.dp))
                    LinearProgressIndicator(
                        progress = { state.progress },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(6.dp))
                    // Progress is read as a fraction: 0.427 gives a 42% label, because toInt
                    // truncates rather than rounds.
                    Text(
                        stringResource(R.string.update_downloading, (state.progress * 100).toInt()),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // These flags are checked independently, so failure, permission and install
                // messages can appear together.
                if (state.downloadFailed) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.update_download_failed),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                if (permissionHint) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.update_install_permission),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (installFailed) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.update_install_failed),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Skip is only offered while nothing is downloading or downloaded.
                if (!state.downloading && state.downloadedApk == null) {
                    Spacer(Modifier.height(8.dp))
                    // Zero horizontal padding lines the button label up with the body text above
                    // it.
                    TextButton(onClick = onSkip, contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp)) {
                        Text(stringResource(R.string.update_skip))
                    }
                }
            }
        },
        confirmButton = {
            when {
                // Order decides precedence: an active download wins over a finished APK, which
                // wins over a failure. A state with both a downloaded APK and downloadFailed
                // therefore shows Install.
                state.downloading ->
                    TextButton(onClick = {}) {
                        // Tapping this button does nothing; it only repeats the percentage in the
                        // confirm slot.
                        Text(stringResource(R.string.update_downloading, (state.progress * 100).toInt()))
                    }
                state.downloadedApk != null ->
                    TextButton(onClick = install) { Text(stringResource(R.string.update_install)) }
                // Retry and Download both call onDownload; only the label differs.
                state.downloadFailed ->
                    TextButton(onClick = onDownload) { Text(stringResource(R.string.update_retry)) }
                else ->
                    TextButton(onClick = onDownload) { Text(stringResource(R.string.update_download)) }
            }
        },
        dismissButton = {
            if (!state.downloading) {
                // Hidden while downloading, matching the onDismissRequest guard, so no control
                // reaches onDismiss during a download.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.update_cancel)) }
            }
        },
    )
}
