/*
 * Plays one episode from the list passed as arguments and moves to the next one when it completes,
 * stopping after the last. play records the episode in series history and seeks to its saved
 * position only when resume is set. play returns without playing if the view model has no user or
 * no server yet. On pause, a position above zero is saved against the current episode.
 */
package seriesplayer

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.storage.getAppComponent
import baseplayer.BasePlayerFragment
import baseplayer.BasePlayerViewModel
import com.phtvqd.qd.R
import com.welbera.dataprovider.models.Episode
import playback.PlayRequest

/** Plays the episodes handed to it from the given one on; each next episode follows when one ends. */
class SeriesPlayerFragment : BasePlayerFragment() {
    private val playerViewModel by viewModels<BasePlayerViewModel> { viewModelFactory }
    private val episodes by lazy { requireArguments().getParcelableArray("episodes")!!.map { it as Episode } }
    private var index = 0

    override fun getViewModel() = playerViewModel

    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        getAppComponent(this).inject(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        index = requireArguments().getInt("index")
        // The handler reads index when it runs, and play updates index, so episodes advance one at
        // a time and each next one starts from 0.
        getPlayer().setOnCompletion { if (index + 1 < episodes.size) play(index + 1, false) }
        play(index, requireArguments().getBoolean("resume"))
    }

    private fun play(index: Int, resume: Boolean) {
        val user = playerViewModel.user ?: return
        val server = playerViewModel.server ?: return
        this.index = index
        val episode = episodes[index]
        toolbar.setTitle(episode.title)
        playerViewModel.saveSeriesHistory(episode)
        getPlayer().play(PlayRequest().apply { url = episode.getStreamUrl(user, server); title = getString(R.string.app_name) })
        getPlayer().seekTo(if (resume) episode.lastPosition else 0)
    }

    override fun onPause() {
        super.onPause()
        val player = getPlayer()
        if (player.position > 0) playerViewModel.savePosition("episode", episodes[index].id, player.position, player.duration)
    }
}
