package com.seltaren.android.ui.settings

// Sign-out action bound to a [SettingsViewModel].
internal class SettingsScreenSignOut(private val receiver: SettingsViewModel) : () -> Unit {
    /**
     * Returns at once; the logout runs in the view model's scope.
     */
    override fun invoke() = receiver.signOut()
}
