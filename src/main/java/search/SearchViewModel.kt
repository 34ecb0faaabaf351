package search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.common.SingleLiveEvent
import app.details.MediaViewModel
import app.storage.AppSettings
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.MovieResult
import com.welbera.dataprovider.models.SearchResult
import com.welbera.dataprovider.models.SeriesResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.ApiService
import viewmodels.BaseViewModel.DetailsRequest

/** Search's state, owned by the activity: the channel chosen in the results reaches the main screen. */
class SearchViewModel(api: ApiService, database: DPDatabase, settings: AppSettings, errorHandler: CoroutineExceptionHandler) :
    MediaViewModel(api, database, settings, errorHandler) {
    val selectedChannel = MutableLiveData<Int?>()

    /** The current query's pages of results. */
    var searchQuery: LiveData<androidx.paging.PagingData<SearchResult>> = MutableLiveData()

    /** The details the focused result asks for, shown once: a new search screen does not replay them. */
    val infoLiveData = SingleLiveEvent<DetailsRequest>()

    /** The live result chosen last; the choice reaches one screen once, and a new search screen does not replay it. */
    val channelPosition = SingleLiveEvent<Channel?>()
    val movieResults = SingleLiveEvent<MovieResult?>()
    val seriesResults = SingleLiveEvent<SeriesResult?>()
    override val content: LiveData<*> = MutableLiveData<Unit>()
    private val io = Dispatchers.IO + errorHandler

    /** Results whose name contains [query], from [offset]. */
    suspend fun search(query: String, limit: Int, offset: Int) = database.channelDao().search("%$query%", limit, offset)

    fun load(id: Int) = viewModelScope.launch(io) { seriesResults.postValue(findSeries(id)) }

    fun getMovie(id: Int) = viewModelScope.launch(io) { movieResults.postValue(findMovie(id)) }

    fun loadChannel(id: Int) = viewModelScope.launch(io) { channelPosition.postValue(database.channelDao().getChannel(id)) }
}
