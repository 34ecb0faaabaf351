/*
 * Base view model for content screens. It holds the API, the local database, the settings and a
 * coroutine error handler, and offers favourite, history, report and lookup operations. Favourite
 * changes go to the server first and touch the local table only when the response succeeds. After
 * that, they call reload so a subclass can refresh its content. Writes launch in viewModelScope on
 * the IO dispatcher with the error handler, so thrown errors go to that handler. getTrailer
 * switches to IO itself.
 */
package app.details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.storage.AppSettings
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.Favorite
import com.welbera.dataprovider.models.History
import com.welbera.dataprovider.models.SortOrder
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiService
import network.Report

/** Supplies content, favourites, sort order, players and history saving for the screen. */
abstract class MediaViewModel(
    protected val api: ApiService,
    protected val database: DPDatabase,
    protected val settings: AppSettings,
    protected val errorHandler: CoroutineExceptionHandler
) : ViewModel() {
    abstract val content: LiveData<*>

    @JvmField
    val sortOrder = MutableLiveData(SortOrder.DEFAULT)

    /** Loads the content again: a favourite or a watch position changed. */
    open fun reload() = Unit

    fun addFavourite(id: Int, type: String) = viewModelScope.launch(Dispatchers.IO + errorHandler) {
        // The third argument is the count of favourites already stored, so with 3 stored the new
        // one gets 3.
        val favorite = Favorite(type, id, database.favoriteDao().getAll().size)
        if (api.addFavorite(favorite).isSuccessful) {
            database.favoriteDao().insertAll(listOf(favorite))
            // reload is called from this IO coroutine, not from the main thread.
            reload()
        }
    }

    fun removeFavourite(id: Int, type: String) = viewModelScope.launch(Dispatchers.IO + errorHandler) {
        // The local row is deleted only after the server accepts the removal.
        if (api.removeFavorite(Favorite(type, id)).isSuccessful) {
            database.favoriteDao().delete(type, id)
            reload()
        }
    }

    fun getPlayers() = settings.playerItems

    fun saveHistory(history: History) = viewModelScope.launch(Dispatchers.IO + errorHandler) {
        database.historyDao().insert(history)
    }

    fun report(type: String, id: Int, message: String) = viewModelScope.launch(Dispatchers.IO + errorHandler) {
        api.report(Report(type, id, message))
    }

    suspend fun findMovie(id: Int) = database.movieDao().getMovie(id)

    suspend fun findSeries(id: Int) = database.seriesDao().getSeries(id)

    /**
     * Null when the response has no body, no info or no trailer.
     */
    suspend fun getTrailer(movieId: Int) = withContext(Dispatchers.IO) { api.getMovieInfo(movieId).body()?.info?.trailer }
}
