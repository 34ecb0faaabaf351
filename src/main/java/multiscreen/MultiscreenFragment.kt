/*
 * Shows channels from the local database in a two-column grid, each in its own VideoView, playing
 * muted. It adds no players when no user or server is stored. Otherwise it reads the channels in
 * the view's lifecycle scope and sizes each player to half the screen's width and height.
 */
package multiscreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.storage.getAppComponent
import kotlinx.coroutines.launch

/** Four channels at once: the first channels of the list, each in its own quarter. */
class MultiscreenFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        GridLayout(requireContext()).apply { columnCount = 2 }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val component = getAppComponent(this)
        val user = component.settings.user ?: return
        val server = component.settings.server ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // Each returned channel gets one player, so fewer channels leave part of the grid
            // empty.
            val channels = component.database.channelDao().getFirst(4)
            // For example, a 1920×1080 display gives 960×540 per player, so two columns and two
            // rows fill the screen.
            val size = resources.displayMetrics.run { widthPixels / 2 to heightPixels / 2 }
            channels.forEach { channel ->
                (view as GridLayout).addView(VideoView(requireContext()).apply {
                    layoutParams = GridLayout.LayoutParams().apply { width = size.first; height = size.second }
                    setVideoPath(channel.getStreamUrl(user, server, "ts"))
                    // Muted once prepared, so the streams do not play over each other.
                    setOnPreparedListener { it.setVolume(0f, 0f) }
                    start()
                })
            }
        }
    }
}
