package com.welbera.androidiptv.app.main

import androidx.lifecycle.ViewModelProvider
import app.main.MainViewModel
import app.main.ScreenMode
import com.welbera.androidiptv.app.IPTVApplication

/** What the reminder dialog's buttons do. */
object ReminderActions {
    /** Plays the reminded channel fullscreen. */
    fun open(activity: MainActivity, channelId: Int) {
        val viewModel = ViewModelProvider(activity, activity.viewModelFactory)[MainViewModel::class.java]
        viewModel.playFromIndex(channelId)
        // The preview goes fullscreen only while something plays: asked for once this channel does.
        (activity.application as IPTVApplication).appComponent.mediaPlayer.whenPlaying {
            viewModel.setScreenMode(ScreenMode.FULLSCREEN)
        }
    }

    /** The dialog closes itself. */
    val dismiss: () -> Unit = {}
}
