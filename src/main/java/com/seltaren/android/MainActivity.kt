/*
 * Builds the whole UI as a single Compose tree: the stored settings pick light or dark theme, a
 * NavHost maps each route to its screen, and an update dialog sits over every screen. Each screen
 * gets the shared container plus two lambdas, one that navigates by route string and one that pops
 * back. The update view model lives as long as the activity, so the dialog and Settings read the
 * same state.
 */
package com.seltaren.android

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.seltaren.android.domain.model.AppSettings
import com.seltaren.android.domain.model.ThemeMode
import com.seltaren.android.ui.Routes
import com.seltaren.android.ui.home.HomeScreen
import com.seltaren.android.ui.language.LanguageScreen
import com.seltaren.android.ui.login.LoginScreen
import com.seltaren.android.ui.photo.PhotoScreen
import com.seltaren.android.ui.player.PlayerScreen
import com.seltaren.android.ui.purchase.PurchaseScreen
import com.seltaren.android.ui.settings.SettingsScreen
import com.seltaren.android.ui.theme.SeltarenTheme
import com.seltaren.android.ui.update.UpdateDialog
import com.seltaren.android.ui.update.UpdateViewModel
import com.seltaren.android.ui.youtube.YouTubeScreen

/**
 * The launcher. An AppCompatActivity, so AppCompatDelegate.setApplicationLocales applies the app
 * language at once on API 33+.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Read on each access, not cached; it relies on SeltarenApp.onCreate having set the container,
     * which Android runs before any activity starts.
     */
    private val container: AppContainer get() = (application as SeltarenApp).container

    // Activity-scoped: the start check runs once per Activity, and Settings shares this instance.
    private val updateViewModel: UpdateViewModel by viewModels { UpdateViewModel.factory(container) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // AppSettings() is the value until the store first emits, so the first frame uses its
            // default theme. Collection pauses while the activity is below STARTED.
            val settings by container.settingsStore.settings.collectAsStateWithLifecycle(AppSettings())
            val dark = when (settings.theme) {
                // SYSTEM follows the device setting and is read again on recomposition, so a
                // system theme switch takes effect without a restart.
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.DARK -> true
                ThemeMode.LIGHT -> false
            }
            SeltarenTheme(darkTheme = dark) {
                val nav = rememberNavController()
                val navigate: (String) -> Unit = { nav.navigate(it) }
                val back: () -> Unit = { nav.popBackStack() }
                NavHost(navController = nav, startDestination = Routes.HOME) {
                    composable(Routes.HOME) { HomeScreen(container, navigate) }
                    // Signing in and backing out both pop the stack, so a successful login returns
                    // to whichever screen opened it.
                    composable(Routes.LOGIN) { LoginScreen(container, onBack = back, onSignedIn = back) }
                    // A missing argument becomes an empty string, so the screen always gets a
                    // non-null id.
                    composable(Routes.PLAYER) { entry ->
                        PlayerScreen(container, entry.arguments?.getString("videoId").orEmpty(), back)
                    }
                    composable(Routes.YOUTUBE) { YouTubeScreen(container, back, navigate) }
                    composable(Routes.PHOTO) { PhotoScreen(container, back, navigate) }
                    composable(Routes.SETTINGS) { SettingsScreen(container, updateViewModel, back, navigate) }
                    composable(Routes.LANGUAGE) { entry ->
                        LanguageScreen(container, entry.arguments?.getString("field").orEmpty(), back)
                    }
                    composable(Routes.PURCHASE) { PurchaseScreen(container, back, navigate) }
                }
                // Composed after the NavHost inside the theme, so the dialog draws above the
                // current screen; it appears only while available is non-null.
                val update by updateViewModel.state.collectAsStateWithLifecycle()
                update.available?.let { info ->
                    UpdateDialog(
                        info = info,
                        state = update,
                        onDownload = updateViewModel::download,
                        onDismiss = updateViewModel::dismiss,
                        onSkip = updateViewModel::skip,
                    )
                }
            }
        }
    }
}
