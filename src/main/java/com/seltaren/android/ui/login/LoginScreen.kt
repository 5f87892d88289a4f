/*
 * Renders an email-and-captcha sign-in form driven by a LoginViewModel. State flows one way: the
 * view model's state object decides which labels, spinners, error text and enabled flags appear.
 * User input goes back only through onEmailChange, onCaptchaChange, sendCaptcha and login. When
 * state.signedIn turns true, an effect hands control to the caller through onSignedIn, and
 * LoginField is the shared input used for both text fields.
 */
package com.seltaren.android.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.seltaren.android.AppContainer
import com.seltaren.android.R
import com.seltaren.android.ui.theme.ExColors

// MARK: - LoginScreen
// Email + emailed captcha sign-in. `onSignedIn` lets the caller move on.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onSignedIn: () -> Unit,
    viewModel: LoginViewModel = viewModel(factory = LoginViewModel.factory(container)),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and every
    // new state value recomposes the whole form below.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Navigate as soon as the state reports a signed-in session.
    LaunchedEffect(state.signedIn) {
        // The effect restarts only when signedIn changes, so it does not fire again on ordinary
        // recompositions. If the screen leaves and re-enters composition while signedIn is still
        // true, it runs again and calls onSignedIn a second time. The check skips the initial run
        // where signedIn is false.
        if (state.signedIn) onSignedIn()
    }

    // The Scaffold's inner padding is applied before verticalScroll so scrolled content starts
    // below the top bar. The 24dp padding comes after the scroll, so it is part of the scrolled
    // content rather than a fixed frame.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text("") },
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
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(24.dp))
            Text(
                stringResource(R.string.login_title),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.login_subtitle),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(24.dp))

            // ---- Email field ----
            LoginField(
                value = state.email,
                onValueChange = viewModel::onEmailChange,
                placeholder = stringResource(R.string.login_email),
                keyboardType = KeyboardType.Email,
            )
            Spacer(Modifier.height(12.dp))

            // ---- Captcha field + send button ----
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the captcha field whatever width the Row has left after the
                // spacer and the send button. The fillMaxWidth inside LoginField then fills only
                // that weighted slot.
                LoginField(
                    value = state.captcha,
                    onValueChange = viewModel::onCaptchaChange,
                    placeholder = stringResource(R.string.login_captcha),
                    keyboardType = KeyboardType.NumberPassword,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // Taps are ignored while a send is in flight and for the whole countdown; the
                // button becomes active again only when cooldown is exactly 0.
                TextButton(
                    onClick = viewModel::sendCaptcha,
                    enabled = state.cooldown == 0 && !state.sending,
                ) {
                    // Branch order sets priority: sending beats cooldown, and cooldown beats
                    // codeSent. For example, with cooldown 30 and codeSent true the countdown
                    // label shows 30, and the resend label appears only once cooldown drops to 0.
                    when {
                        state.sending -> CircularProgressIndicator(
                            modifier = Modifier.height(16.dp),
                            color = ExColors.Main,
                            strokeWidth = 2.dp,
                        )
                        // The cooldown number is formatted into the resource string, so a cooldown
                        // of 42 shows the send-in text with 42.
                        state.cooldown > 0 -> Text(
                            stringResource(R.string.login_send_code_in, state.cooldown),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                        state.codeSent -> Text(
                            stringResource(R.string.login_resend_code),
                            color = ExColors.Main,
                            fontSize = 13.sp,
                        )
                        else -> Text(
                            stringResource(R.string.login_send_code),
                            color = ExColors.Main,
                            fontSize = 13.sp,
                        )
                    }
                }
            }

            // ---- Status / errors ----
            if (state.codeSent) {
                // This confirmation stays visible for as long as codeSent is true, independent of
                // any error shown below it.
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.login_code_sent), color = ExColors.Main, fontSize = 13.sp)
            }
            // A null error draws nothing, including no extra spacer, so the layout collapses when
            // there is no error.
            state.error?.let { error ->
                Spacer(Modifier.height(12.dp))
                Text(
                    when (error) {
                        LoginError.INVALID_EMAIL -> stringResource(R.string.login_invalid_email)
                        LoginError.CODE_REQUIRED -> stringResource(R.string.login_code_required)
                        LoginError.NETWORK -> stringResource(R.string.login_network_error)
                        // Only the SERVER case uses serverMessage; when that message is null, the
                        // generic unknown-error string is substituted into login_failed.
                        LoginError.SERVER -> stringResource(
                            R.string.login_failed,
                            state.serverMessage ?: stringResource(R.string.error_unknown),
                        )
                    },
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                )
            }

            Spacer(Modifier.height(24.dp))
            // The button does no input checking of its own. The only input-related messages this
            // screen can show are the INVALID_EMAIL and CODE_REQUIRED values of state.error.
            Button(
                onClick = viewModel::login,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(12.dp)),
                enabled = !state.submitting,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (state.submitting) MaterialTheme.colorScheme.onSurfaceVariant else ExColors.Main,
                    contentColor = Color.White,
                ),
            ) {
                // The fixed 52dp height keeps the button the same size when the spinner replaces
                // the label. During submitting the container also switches to the muted
                // onSurfaceVariant color.
                if (state.submitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        stringResource(R.string.login_submit),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // This hint is drawn unconditionally, whether or not a code has been sent.
            Text(stringResource(R.string.login_code_sent_hint), color = ExColors.Main, fontSize = 12.sp)
        }
    }
}

// Plain styled text field (BasicTextField) with a placeholder shown while blank.
@Composable
private fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
) {
    // Text color and the 8% alpha background tint are both derived from onBackground, so the field
    // follows light and dark schemes together. singleLine keeps both email and captcha input on
    // one line.
    val onBg = MaterialTheme.colorScheme.onBackground
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(onBg.copy(alpha = 0.08f))
            .padding(16.dp),
        textStyle = TextStyle(color = onBg, fontSize = 16.sp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        cursorBrush = SolidColor(ExColors.Main),
        decorationBox = { inner ->
            if (value.isBlank()) {
                // The placeholder is drawn before inner(), so the cursor and text render on top of
                // it. Because the check is isBlank, a value of only spaces such as "  " still
                // shows the placeholder underneath the typed spaces.
                Text(placeholder, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
            }
            inner()
        },
    )
}
