/*
 * Shows the episodes held by the activity-scoped seasons view model in a list beside a details
 * panel. The list observes the view model's content and resubmits it on each change. Focusing an
 * episode writes its image, title and season/episode line to the panel. Clicking one starts
 * playback of the whole current list from that episode's index.
 */
package episodes

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import app.data.PlayerDefaults
import app.details.BaseDetailsFragment
import app.episodes.EpisodeAdapter
import app.providers.ViewModelFactory
import com.phtvqd.qd.R
import com.welbera.androidiptv.views.DetailsView
import seasons.SeasonsViewModel

/** The chosen season's episodes; focusing one describes it, choosing one plays it and the rest of the season. */
class EpisodesFragment(factory: ViewModelFactory) : BaseDetailsFragment(factory) {
    /**
     * Scoped to the activity, so any other fragment of the same activity that asks for it with
     * activityViewModels gets this same instance.
     */
    private val viewModel by activityViewModels<SeasonsViewModel> { factory }
    private val adapter = EpisodeAdapter()
    private lateinit var details: DetailsView

    override fun getDetailViewModel() = viewModel

    override fun getDetailsView() = details

    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_episodes, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned before super.onViewCreated, so getDetailsView() already returns the panel if
        // the base class asks for it during that call.
        details = view.findViewById(R.id.details_view)!!
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.episode_list)!!.adapter = adapter
        viewModel.content.observe(viewLifecycleOwner) { adapter.submitList(it) }
        // An episode with no info passes a null image to setLogo.
        adapter.onFocusChanged = { episode ->
            detailsView.setLogo(episode.info?.image)
            detailsView.setLine1(episode.title)
            detailsView.setLine2(getString(R.string.season_episode, episode.season, episode.episodeNum))
        }
        // The index comes from equality within the current list. The third argument is true only
        // when the watch status is exactly "watching".
        adapter.onItemClick = { episode ->
            val episodes = adapter.currentList
            playEpisodes(episodes, episodes.indexOf(episode), episode.watchStatus == "watching", PlayerDefaults.DEFAULT_PLAYER)
        }
    }
}
