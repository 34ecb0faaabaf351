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
        // The preview goes fullscreen only while something plays: asked for once this channel does.
        // Bound first, as the channel may load before playFromIndex returns. A channel the list no
        // longer holds plays nothing: the next stream is then another channel's, and stays in the preview.
        (activity.application as IPTVApplication).appComponent.mediaPlayer.whenPlaying {
            if (viewModel.playbackState.value?.currentItem() == channelId) viewModel.setScreenMode(ScreenMode.FULLSCREEN)
        }
        viewModel.playFromIndex(channelId)
    }

    /** The dialog closes itself. */
    val dismiss: () -> Unit = {}
}
