/*
 * Renders the YouTube import screen purely from the view model's state: the collected state fills
 * the link field, the error line and the button, while every edit and tap goes back through
 * onUrlChange or parse. Whenever the state carries a createdVideoId, it is handed to
 * OpenCreatedVideo together with onNavigate, the same callback used for the login route. Whether
 * the import button or a sign-in prompt is shown depends only on state.signedIn.
 */
package com.seltaren.android.ui.youtube

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.seltaren.android.AppContainer
import com.seltaren.android.R
import com.seltaren.android.ui.OpenCreatedVideo
import com.seltaren.android.ui.Routes
import com.seltaren.android.ui.theme.ExColors

// MARK: - YouTubeScreen
// Paste a YouTube link and import it; only a signed-in user can import.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YouTubeScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: YouTubeViewModel = viewModel(factory = YouTubeViewModel.factory(container)),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen stops receiving updates in the background, and each new state value recomposes
    // everything below.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Runs on every recomposition, before the Scaffold, with whatever createdVideoId the current
    // state holds, including null.
    OpenCreatedVideo(state.createdVideoId, onNavigate)

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.youtube_title), fontWeight = FontWeight.Bold) },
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
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The field holds no text of its own: it shows state.url and sends each edit to
            // onUrlChange, so what appears is whatever the view model stores.
            OutlinedTextField(
                value = state.url,
                onValueChange = viewModel::onUrlChange,
                placeholder = { Text(stringResource(R.string.youtube_link)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // message is a string resource id, resolved here in the current locale; when it is
            // null no error line takes up space in the column.
            state.message?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            // Signed-out users never get a button that calls parse, so an import cannot be started
            // from this screen without signing in first.
            if (state.signedIn) {
                Button(
                    onClick = viewModel::parse,
                    enabled = !state.loading,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = ExColors.Main, contentColor = Color.White),
                ) {
                    // While loading, the button is disabled and its label gives way to a small
                    // white spinner, so a second tap cannot start another parse.
                    if (state.loading) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.youtube_import))
                    }
                }
            } else {
                Text(stringResource(R.string.youtube_sign_in_needed), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The login route goes through onNavigate rather than onBack, so this screen stays
                // underneath the login screen.
                TextButton(onClick = { onNavigate(Routes.LOGIN) }) {
                    Text(stringResource(R.string.login_title), color = ExColors.Main)
                }
            }
        }
    }
}
