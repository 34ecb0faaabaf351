/*
 * Starts Bugsnag, builds the app component, and gives WorkManager a configuration that creates
 * workers through the component's factory.
 */
package com.welbera.androidiptv.app

import android.app.Application
import androidx.work.Configuration
import com.bugsnag.android.Bugsnag

class IPTVApplication : Application(), Configuration.Provider {
    lateinit var appComponent: AppComponent

    override fun onCreate() {
        super.onCreate()
        Bugsnag.start(this)
        appComponent = AppComponent(this)
    }

    /**
     * Reads appComponent, so it must not be requested before onCreate has set it.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(appComponent.workerFactory).build()
}
