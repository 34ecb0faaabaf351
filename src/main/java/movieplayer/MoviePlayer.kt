package movieplayer

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavArgs
import app.storage.AppSettings
import baseplayer.BasePlayerViewModel
import com.welbera.androidiptv.player.movies.MoviePlayerFragment
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.MovieInfo
import com.welbera.dataprovider.models.MovieResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.ApiService
import java.util.TimerTask

class MoviePlayerViewModel(
    private val api: ApiService,
    database: DPDatabase,
    settings: AppSettings,
    errorHandler: CoroutineExceptionHandler
) : BasePlayerViewModel(settings, database, errorHandler) {
    @JvmField
    val movieResult = MutableLiveData<MovieResult>()

    @JvmField
    val movieInfo = MutableLiveData<MovieInfo>()

    fun loadMovie(movieId: Int) = viewModelScope.launch(Dispatchers.IO + errorHandler) {
        database.movieDao().getMovie(movieId)?.let { movieResult.postValue(it) }
        api.getMovieInfo(movieId).body()?.info?.let { movieInfo.postValue(it) }
    }

    /** Marks the movie as being watched, from where it starts, keeping the duration saved before. */
    fun updateMovie(streamId: Int) = viewModelScope.launch(Dispatchers.IO + errorHandler) {
        val saved = database.watchStatusDao().getAll().find { it.type == "movie" && it.itemId == streamId }
        savePosition("movie", streamId, position, saved?.duration ?: 0)
    }
}

/** The movie player's arguments: the movie and whether to resume it. */
class MoviePlayerArgs(@JvmField val movieId: Int, @JvmField val resume: Boolean) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = MoviePlayerArgs(bundle.getInt("movie", -1), bundle.getBoolean("resume", true))
    }
}

/**
 * Saves where the movie is, on the fragment's timer. The view model and the player are read on the
 * main thread: a first read from the timer's thread could make a second view model beside the one the
 * fragment is setting up, and the store would clear the fragment's one with its loading.
 */
class ProgressTask(private val fragment: MoviePlayerFragment) : TimerTask() {
    private val main = Handler(Looper.getMainLooper())

    override fun run() {
        main.post {
            val movie = fragment.getViewModel().movieResult.value ?: return@post
            val player = fragment.player ?: return@post
            // Before the stream is prepared the position is only the resume point and the duration 0.
            if (player.position > 0 && player.duration > 0) fragment.getViewModel().savePosition("movie", movie.streamId, player.position, player.duration)
        }
    }
}
