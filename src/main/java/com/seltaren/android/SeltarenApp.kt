package com.seltaren.android

import android.app.Application

/**
 * Holds the one [AppContainer] for the process; screens reach it through the application context.
 */
class SeltarenApp : Application() {
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Restores a stored session and syncs its settings in the background.
        container.bootstrap()
    }
}
