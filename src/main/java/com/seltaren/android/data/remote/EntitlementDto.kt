package com.seltaren.android.data.remote

import kotlinx.serialization.Serializable

/**
 * One entitlement in iap/status. The app only counts them (SubscriptionStatus.entitlementCount), so
 * no field is read; unknown keys are ignored, so any JSON object decodes.
 */
@Serializable
class EntitlementDto
