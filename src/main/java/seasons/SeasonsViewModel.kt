/*
 * Fetches a series' episodes on the IO dispatcher and marks each one with a saved episode position
 * as watching. Both the season list and the visible episode list are derived from that single
 * episodes value. The visible list is rebuilt whenever the episodes, the chosen season or the
 * inherited sort order changes. reload reuses the id stored by load, so it depends on load having
 * run.
 */
package seasons

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import app.details.MediaViewModel
import app.storage.AppSettings
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.Episode
import com.welbera.dataprovider.models.SortOrder
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.ApiService

/** A series' seasons and the chosen season's episodes, with their saved positions; shared by both panes. */
class SeasonsViewModel(api: ApiService, database: DPDatabase, settings: AppSettings, errorHandler: CoroutineExceptionHandler) :
    MediaViewModel(api, database, settings, errorHandler) {
    private var seriesId = 0
    private val episodes = MutableLiveData<List<Episode>>(emptyList())
    /**
     * Gives distinct season numbers in ascending order; episodes in seasons 2, 1, 2 give [1, 2].
     */
    val seasons: LiveData<List<Int>> = episodes.map { list -> list.map { it.season }.distinct().sorted() }
    private val season = MutableLiveData<Int?>()

    /** The chosen season's episodes, in the sort order. */
    override val content: LiveData<List<Episode>> = MediatorLiveData<List<Episode>>().apply {
        // Ignores its argument and rebuilds from the current values of all three sources. With no
        // season chosen, the lowest season is shown; for example, seasons 3 and 1 show season 1.
        // With no episodes, nothing matches.
        val update = { _: Any? ->
            val all = episodes.value.orEmpty()
            val shown = all.filter { it.season == (season.value ?: all.minOfOrNull { episode -> episode.season }) }
            value = when (sortOrder.value) {
                SortOrder.A_TO_Z -> shown.sortedBy { it.title }
                SortOrder.Z_TO_A -> shown.sortedByDescending { it.title }
                // Date-added order is descending id. Any other order, null included, falls back to
                // episode number.
                SortOrder.DATE_ADDED -> shown.sortedByDescending { it.id }
                else -> shown.sortedBy { it.episodeNum }
            }
        }
        addSource(episodes, update)
        addSource(season, update)
        addSource(sortOrder, update)
    }

    fun load(seriesId: Int) {
        this.seriesId = seriesId
        viewModelScope.launch(Dispatchers.IO + errorHandler) {
            // Saved positions are keyed by item id, taken only from watch records of type episode.
            val positions = database.watchStatusDao().getAll().filter { it.type == "episode" }.associate { it.itemId to it.position }
            // A null body gives an empty list rather than an error.
            episodes.postValue(api.getEpisodes(seriesId).body().orEmpty().map { episode ->
                positions[episode.id]?.let { episode.copy(lastPosition = it, watchStatus = "watching") } ?: episode
            })
        }
    }

    fun selectSeason(season: Int) {
        this.season.value = season
    }

    override fun reload() = load(seriesId)
}
