/*
 * The base for the player screens and their view models. The fragment builds a frame with a
 * PlayerView under a top toolbar. It attaches its injected Player to that view for the view's
 * lifetime and releases the player when the view goes. The view model saves history entries and
 * watch positions to the database on the IO dispatcher.
 */
package baseplayer

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.storage.AppSettings
import base.BaseFragment
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.Episode
import com.welbera.dataprovider.models.History
import com.welbera.dataprovider.models.WatchStatus
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import playback.Player
import player.PlayerView
import widget.PlayerToolbar

/** A player screen: the video over the whole screen with its title bar. */
abstract class BasePlayerFragment : BaseFragment() {
    /**
     * Set by AppComponent.inject before the view is created; getPlayer fails while it is null.
     */
    @JvmField
    var player: Player? = null
    lateinit var toolbar: PlayerToolbar

    abstract fun getViewModel(): BasePlayerViewModel

    /**
     * Throws if no player was injected, so inject must run before onViewCreated.
     */
    fun getPlayer(): Player = player!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply {
            // Added first so that onViewCreated finds it at child index 0.
            addView(PlayerView(context, null).also { it.id = View.generateViewId() })
            toolbar = PlayerToolbar(context)
            // Added after the player view so it draws on top, pinned to the top edge at full
            // width.
            addView(toolbar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Uses the view's lifecycle scope, so coroutines started through it stop when the view is
        // destroyed.
        getPlayer().attach((view as ViewGroup).getChildAt(0) as PlayerView, viewLifecycleOwner.lifecycleScope)
    }

    override fun onDestroyView() {
        // Released before super tears down the view.
        getPlayer().release()
        super.onDestroyView()
    }
}

/** A player screen's state: where playback is, whether the account can play, and the history it saves. */
open class BasePlayerViewModel(
    protected val settings: AppSettings,
    protected val database: DPDatabase,
    @JvmField val errorHandler: CoroutineExceptionHandler
) : ViewModel() {
    /**
     * Kept in the view model, so it outlives the fragment's view across configuration changes.
     */
    @JvmField
    var position = 0L

    /** The account and its server are known. */
    @JvmField
    val canPlay: LiveData<Boolean> = MutableLiveData(settings.user != null && settings.server != null)
    /**
     * Read from the settings on each access, unlike canPlay, which is computed once when the view
     * model is built.
     */
    val user get() = settings.user
    val server get() = settings.server

    /**
     * Runs on IO; failures go to errorHandler instead of the caller.
     */
    fun saveHistory(history: History) = viewModelScope.launch(Dispatchers.IO + errorHandler) {
        database.historyDao().insert(history)
    }

    /** The history lists an episode's series under the series' name. */
    fun saveSeriesHistory(episode: Episode) = viewModelScope.launch(Dispatchers.IO + errorHandler) {
        // Falls back to the episode's title when the series is not in the local database.
        val name = database.seriesDao().getSeries(episode.seriesId)?.name ?: episode.title
        // Stored under the series id with the type "series" and the current time; the REPLACE
        // insert overwrites an entry with the same key.
        database.historyDao().insert(History(episode.seriesId, System.currentTimeMillis(), "series", name, episode.info?.image.orEmpty()))
    }

    /** Keeps where a movie or episode was left, for resuming and for the panel. */
    fun savePosition(type: String, id: Int, position: Long, duration: Long) = viewModelScope.launch(Dispatchers.IO + errorHandler) {
        // Stamped with the current time. The REPLACE insert overwrites an earlier row with the
        // same key, and WatchStatusWorker later uploads all rows.
        database.watchStatusDao().insert(WatchStatus(type, id, position, duration, System.currentTimeMillis()))
    }
}
