/*
 * Loads the home screen's rows and the detail events behind them. Every load runs on the IO
 * dispatcher with the shared error handler and publishes by posting, so observers get results on
 * the main thread. loadInitial builds rows from the panel's home sections and appends a recently
 * watched row only when local history has entries. The other loaders either look up one movie,
 * series or channel and post it, or refresh the cached app and theme maps.
 */
package home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.common.SingleLiveEvent
import app.storage.AppSettings
import app.sync.ChannelRepository
import app.sync.ProgramRepository
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.App
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.MovieResult
import com.welbera.dataprovider.models.Section
import com.welbera.dataprovider.models.SeriesResult
import com.welbera.dataprovider.models.Theme
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import network.ApiService
import viewmodels.BaseViewModel

/** The home screen: the panel's sections and the account's recently watched row. */
class HomeViewModel(
    api: ApiService,
    database: DPDatabase,
    settings: AppSettings,
    errorHandler: CoroutineExceptionHandler,
    private val channelRepository: ChannelRepository,
    private val programRepository: ProgramRepository
) : BaseViewModel(api, database, settings, errorHandler) {
    val sections = MutableLiveData<List<Section>>()
    override val content get() = sections
    var selectedItem: Any? = null
    var selectedChannel: Channel? = null
    /**
     * Keyed by app id; entries are added or replaced on each load and never removed.
     */
    val apps = mutableMapOf<Int, App>()
    val themes = mutableMapOf<Int, Theme>()

    /** The live item's current program: title and description. */
    val programInfo = MutableStateFlow<Pair<String?, String?>?>(null)
    val movieEvent = SingleLiveEvent<MovieResult?>()
    val seriesEvent = SingleLiveEvent<SeriesResult?>()
    val channelEvent = SingleLiveEvent<Channel?>()
    val appEvent = SingleLiveEvent<App?>()

    /**
     * Every loader goes through here, so an exception goes to errorHandler and ends that job with
     * nothing posted.
     */
    private fun io(block: suspend () -> Unit) = viewModelScope.launch(Dispatchers.IO + errorHandler) { block() }

    fun loadInitial() = io {
        val history = database.historyDao().getAll()
        // A null body gives an empty list of panel rows rather than an error.
        val panel = api.getHome().body().orEmpty().map { Section(it.title, it.height, it.items) }
        // History is always appended last, for example 3 panel sections and 2 history entries give
        // 4 rows, the last titled Recently Watched.
        sections.postValue(if (history.isEmpty()) panel else panel + Section("Recently Watched", 0, history))
    }

    override fun reload() {
        loadInitial()
    }

    fun loadSeries(id: Int) = io { seriesEvent.postValue(findSeries(id)) }

    fun loadMovie(id: Int) = io { movieEvent.postValue(findMovie(id)) }

    fun loadLive(id: Int) = io {
        val channel = channelRepository.getChannel(id)
        // Set before channelEvent is posted, so an observer of the channel can already read it. It
        // stays null when the channel, its EPG id or a current program is missing.
        programInfo.value = channel?.epgChannelId?.let { programRepository.getCurrentProgram(it) }?.let { it.title to it.description }
        channelEvent.postValue(channel)
    }

    fun loadApps(item: com.welbera.dataprovider.models.SectionItem) = io {
        // The map is refreshed before every lookup; if the item's id is not among the apps,
        // nothing is posted.
        api.getApps().body()?.forEach { apps[it.id] = it }
        apps[item.id]?.let { appEvent.postValue(it) }
    }

    fun loadThemes(item: com.welbera.dataprovider.models.SectionItem) = io {
        // Only fills the themes map; no event is posted.
        api.getThemes().body()?.forEach { themes[it.id] = it }
    }
}
