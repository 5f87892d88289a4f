package com.seltaren.android.data.repository

import com.seltaren.android.BuildConfig
import com.seltaren.android.data.local.UpdateStore
import com.seltaren.android.data.remote.UpdateChecker
import com.seltaren.android.data.remote.apiCall
import com.seltaren.android.domain.model.UpdateInfo

/**
 * Decides whether the published version is one to offer.
 */
class UpdateRepository(
    private val checker: UpdateChecker,
    private val store: UpdateStore,
) {
    /**
     * The published version when it is newer than this build, else null; a failure when the feed
     * can't be read. The check at start passes [manual] = false and then also leaves out the version
     * the user skipped; a check the user asks for offers it again.
     */
    suspend fun check(manual: Boolean): Result<UpdateInfo?> = apiCall {
        val info = checker.latest()
        info.takeIf {
            it.isNewerThan(BuildConfig.VERSION_CODE) && (manual || it.versionCode != store.skippedVersionCode())
        }
    }

    fun skip(info: UpdateInfo) {
        store.skip(info.versionCode)
    }
}
