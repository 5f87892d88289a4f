package com.seltaren.android.ui.settings

import com.seltaren.android.domain.model.AppSettings
import com.seltaren.android.domain.model.Session
import com.seltaren.android.domain.model.SubscriptionStatus
import com.seltaren.android.domain.model.UserProfile

/**
 * Everything the Settings screen needs in one snapshot: local [AppSettings] plus,
 * when a session exists, the fetched account [profile] and [subscription].
 */
data class SettingsUiState(
    val settings: AppSettings = AppSettings(),
    val session: Session = Session(),
    val profile: UserProfile? = null,
    val subscription: SubscriptionStatus? = null,
    val loadingAccount: Boolean = false,
)
