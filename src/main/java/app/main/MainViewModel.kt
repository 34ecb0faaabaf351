/*
 * Holds the main screen's state: the playing channel list and position, the current program, a
 * clock, sync progress and navigation events. play, switch, next and previous calls set the
 * playback state, which is a list of channel ids plus a position, and then resolve the current
 * channel through getCurrentChannel. startPlayback then polls that channel's current program into
 * program once per second. currentIndex records which playlist id is loaded, so switchPlaylist can
 * reuse it. A Timer started in init posts the clock each second until onCleared, and the sync
 * methods either enqueue WorkManager jobs or run a playlist sync that reports through syncStatus.
 */
package app.main

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import common.Backdrop
import app.common.NotificationService
import app.storage.AppSettings
import app.storage.timePattern
import app.common.SingleLiveEvent
import app.data.ChannelOption
import navigation.NavRequest
import app.sync.ChannelRepository
import app.sync.ProgramRepository
import app.sync.SyncRepository
import app.logging.AppLogger.log

import com.bugsnag.android.Bugsnag
import com.welbera.androidiptv.workmanager.ExternalPlayerWorker
import com.welbera.androidiptv.workmanager.FavoriteWorker
import com.welbera.androidiptv.workmanager.SyncWorker
import com.welbera.androidiptv.workmanager.WatchStatusWorker
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.dataprovider.models.Program
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.User
import com.welbera.dataprovider.models.UserConfig

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * handler is attached only to the coroutines in syncPlaylist and startPlayback. The other launches
 * here run without it.
 */
class MainViewModel(
    app: Application,
    private val syncRepository: SyncRepository,
    private val programRepository: ProgramRepository,
    private val channelRepository: ChannelRepository,
    @JvmField val settings: AppSettings,
    private val notificationService: NotificationService,
    private val handler: CoroutineExceptionHandler
) : AndroidViewModel(app) {
    val userConfig: LiveData<UserConfig> = settings.userConfig
    val signal = SingleLiveEvent<Any>()
    val navigation = SingleLiveEvent<NavRequest>()
    val exitEvent = SingleLiveEvent<Unit>()
    val optionsEvent = SingleLiveEvent<ChannelOption>()
    val volume = SingleLiveEvent<Float?>()
    /** The menu chosen in a menu-list screen. */
    val menuChange = MutableLiveData<Int>()
    private val _reloadEvent = MutableLiveData<Unit>()
    val reloadEvent: LiveData<Unit> get() = _reloadEvent
    private val _optionList: MutableLiveData<List<ChannelOption>> =
        MutableLiveData()
    val optionList: LiveData<List<ChannelOption>> get() = _optionList
    private val _playbackState = MutableLiveData<PlayingMedia?>()
    val playbackState: LiveData<PlayingMedia?> get() = _playbackState
    private val _screenMode = MutableLiveData<ScreenMode>()
    val screenMode: LiveData<ScreenMode> get() = _screenMode
    private val currentProgram = MutableLiveData<Program?>()
    val program: LiveData<Program?> get() = currentProgram
    /**
     * Timer(false) runs on a non-daemon thread, so onCleared must cancel it or the thread keeps
     * ticking after the view model is gone.
     */
    private val clockTimer = Timer(false)
    private val _clockTime = MutableLiveData<Long?>()
    val clockTime: LiveData<Long?> get() = _clockTime
    private val _channelChange = MutableLiveData<ChannelChange>()
    val channelChange: LiveData<ChannelChange> get() = _channelChange
    val syncStatus = SingleLiveEvent<ProgressEvent?>()
    val sidebarExpanded = SingleLiveEvent<Boolean>()
    val backdrop = MutableLiveData<Backdrop?>()
    val tvPlayerItem: PlayerItem get() = settings.tvPlayerItem
    val vodPlayerItem: PlayerItem get() = settings.vodPlayerItem
    val audioPlayerItem: PlayerItem get() = settings.audioPlayerItem
    val radioPlayerItem: PlayerItem get() = settings.radioPlayerItem
    val previewPlayerItem: PlayerItem get() = settings.previewPlayerItem
    /**
     * The program-polling loop of the current channel. Each startPlayback cancels and replaces it,
     * so at most one loop runs.
     */
    private var currentJob: Job? = null
    val server: Server? get() = settings.server

    // -1000 marks a single channel that is not part of a playlist
    private var currentIndex = -1000
    val userName: String get() = settings.credentials.username
    /** The clock's pattern, from the time-format setting. */
    val timeFormat: String get() = timePattern(settings.timeFormat)
    val user: User? get() = settings.user
    /**
     * syncStatus is set directly here, on the calling thread, but from postValue inside the
     * coroutine. lastPlaylistSync is written only on COMPLETED, so after an error or a partial
     * sync syncIfStale will try again on its next call.
     */
    private fun syncPlaylist() {
        Bugsnag.leaveBreadcrumb("Trying to sync playlist")
        syncStatus.value = ProgressEvent(true, "Loading Data, Please wait..")
        viewModelScope.launch(handler) {
            when (syncRepository.syncPlaylist()) {
                SyncRepository.SyncStatus.ERROR -> {
                    Bugsnag.leaveBreadcrumb("Error updating playlist")
                    syncStatus.postValue(
                        ProgressEvent(
                            false,
                            "There was an error updating playlist"
                        )
                    )
                }
                SyncRepository.SyncStatus.COMPLETED_WITH_ERROR -> {
                    Bugsnag.leaveBreadcrumb("Playlist partialy updated")
                    syncStatus.postValue(
                        ProgressEvent(
                            false,
                            "Some of the data couldn't be updated"
                        )
                    )
                }
                SyncRepository.SyncStatus.COMPLETED -> {
                    Bugsnag.leaveBreadcrumb("Playlist updated successfully")
                    syncStatus.postValue(ProgressEvent(false, "Data updated successfully"))
                    settings.lastPlaylistSync = System.currentTimeMillis()
                }
                else -> Unit
            }
        }

    }

    /**
     * The loop never ends by itself. It stops only when the job is cancelled, by the next
     * startPlayback or by onCleared. ensureActive and delay both let cancellation take effect.
     */
    fun startPlayback(channel: Channel) {
        currentJob?.cancel()
        currentJob = viewModelScope.launch(handler) {
            while (true) {
                ensureActive()
                val id = channel.epgChannelId
                // A channel without an epgChannelId posts null, which clears any program shown for
                // the previous channel.
                val program = id?.let { programRepository.getCurrentProgram(it) }
                currentProgram.postValue(program)
                delay(1000)
            }
        }
    }

    /**
     * A result of -1, including the case where there is no playback state, leaves everything
     * unchanged. channelChange is set at once, before the coroutine has resolved the new channel,
     * so observers see NEXT before program updates.
     */
    fun nextChannel() {
        val index = playbackState.value?.nextIndex() ?: -1
        if (index != -1) {
            _playbackState.value = playbackState.value!!.copy(position = index)
            viewModelScope.launch {
                getCurrentChannel()?.let {
                    startPlayback(it)
                }
            }
            _channelChange.value = ChannelChange.NEXT
        }
    }

    /**
     * The argument is used as a channel id, not a position. It becomes a one-item playlist at
     * position 0, so next and previous have nowhere to move. playMedia passes media.id here.
     */
    fun playFromIndex(index: Int) {
        viewModelScope.launch {
            val channel = index
            playPlaylist(0, listOf(channel))
        }
    }

    /**
     * There are three cases. If the same real playlist is already loaded, only the position moves.
     * For example, with currentIndex 5, switchPlaylist(42, 5) finds 42 in the existing list. A
     * playlistId of -1000 plays id alone. Any other playlistId loads its channel ids from the
     * repository and records it in currentIndex.
     */
    fun switchPlaylist(id: Int, playlistId: Int) {
        viewModelScope.launch {
            if (playlistId == currentIndex && playlistId != -1000) {
                val current = playbackState.value!!
                val indexOf = playbackState.value!!.playlist.indexOf(id)
                _playbackState.value = current.copy(position = indexOf)
            } else if (playlistId == -1000) {
                _playbackState.value = PlayingMedia(listOf(id), 0)
                currentIndex = -1000
            } else {
                val playlist = channelRepository.getChannelIds(playlistId)
                val indexOf = playlist.indexOf(id)
                _playbackState.value = PlayingMedia(playlist, indexOf)
                currentIndex = playlistId
            }
            getCurrentChannel()?.let {
                startPlayback(it)
            }
        }
    }

    /**
     * Resetting currentIndex to -1000 marks the list as ad hoc. A later switchPlaylist with a real
     * playlist id will then reload that playlist instead of searching this list.
     */
    fun playPlaylist(index: Int, playlist: List<Int>) {
        viewModelScope.launch {
            _playbackState.value = PlayingMedia(playlist, index)
            currentIndex = -1000
            getCurrentChannel()?.also { channel ->
                Bugsnag.leaveBreadcrumb("Trying to play ${channel.name} : ${channel.id}")
                startPlayback(channel)
            }
        }
    }

    fun playMedia(media: Channel) {
        Bugsnag.leaveBreadcrumb("Trying to play ${media.name} : ${media.id}")
        playFromIndex(media.id)
    }

    /**
     * Mirrors nextChannel. A result of -1 from previousIndex, or a missing state, does nothing,
     * and PREVIOUS is posted before the channel is resolved.
     */
    fun previousChannel() {
        val index = playbackState.value?.previousIndex() ?: -1
        if (index != -1) {
            _playbackState.value = playbackState.value!!.copy(position = index)
            viewModelScope.launch {
                getCurrentChannel()?.let {
                    startPlayback(it)
                }
            }
            _channelChange.value = ChannelChange.PREVIOUS
        }
    }

    fun setOptions(options: List<ChannelOption>) {
        _optionList.value = options
    }

    /**
     * isFirstRun is cleared before the work is enqueued. Only the first call replaces the existing
     * periodic schedules, and every later call keeps them, so repeated calls do not restart their
     * 15-minute timers. Fifteen minutes is WorkManager's minimum periodic interval.
     */
    fun syncData() {
        // Replace the periodic workers on first run
        val epgPolicy =
            if (settings.isFirstRun) ExistingPeriodicWorkPolicy.REPLACE else ExistingPeriodicWorkPolicy.KEEP
        if (settings.isFirstRun) Bugsnag.leaveBreadcrumb("Syncing data first time")
        settings.isFirstRun = false
        Bugsnag.leaveBreadcrumb("Trying to sync data")
        WorkManager.getInstance(getApplication<Application>()).enqueueUniquePeriodicWork(
            "favorites",
            epgPolicy,
            PeriodicWorkRequest.Builder(
                FavoriteWorker::class.java,
                15,
                TimeUnit.MINUTES
            ).build()
        )
        WorkManager.getInstance(getApplication<Application>()).enqueueUniquePeriodicWork(
            "watchstatus",
            epgPolicy,
            PeriodicWorkRequest.Builder(WatchStatusWorker::class.java, 15, TimeUnit.MINUTES).build()
        )
        // The external-player job is a one-time job, and REPLACE cancels any pending run of it on
        // each call.
        WorkManager.getInstance(getApplication<Application>()).enqueueUniqueWork(
            "externalplayer",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(ExternalPlayerWorker::class.java)
                .build()
        )
    }

    /**
     * KEEP means repeated calls leave an existing six-hourly "guide" schedule and its timing
     * untouched.
     */
    fun scheduleEpgSync() {
        Bugsnag.leaveBreadcrumb("Trying to Updating EPG")
        WorkManager.getInstance(getApplication<Application>())
            .enqueueUniquePeriodicWork(
                "guide",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(SyncWorker::class.java, 6, TimeUnit.HOURS).build()
            )
    }

    /**
     * A sync runs only if the last successful one was over 60 minutes ago. For example, with
     * lastPlaylistSync at 0 it always syncs, and 30 minutes after a completed sync it does
     * nothing.
     */
    fun syncIfStale() {
        if (settings.lastPlaylistSync < System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(60)) {
            syncPlaylist()
        }
    }

    /**
     * Stops the program polling, drops the push subscription made in startObserving, and ends the
     * clock thread.
     */
    override fun onCleared() {
        super.onCleared()
        currentJob?.cancel()
        user?.let { notificationService.unsubscribe(it.username) }
        clockTimer.cancel()
    }

    fun setScreenMode(state: ScreenMode) {
        _screenMode.value = state
    }

    /**
     * Returns null when there is no playback state or the playlist is empty. Otherwise it looks up
     * the id at the current position on the IO dispatcher.
     */
    suspend fun getCurrentChannel(): ChannelResult? = withContext(Dispatchers.IO) {
        val playbackState = playbackState.value ?: return@withContext null
        if (playbackState.playlist.isEmpty()) {
            null
        } else {
            channelRepository.getChannel(playbackState.currentItem())
        }
    }

    /**
     * Uses the separate unique name "forceguide", so this immediate one-time sync neither replaces
     * nor reschedules the periodic "guide" work.
     */
    fun forcePushEpg() {
        Bugsnag.leaveBreadcrumb("Using force push to update EPG")
        WorkManager.getInstance(getApplication<Application>()).enqueueUniqueWork(
            "forceguide",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(SyncWorker::class.java).build()
        )
    }

    fun forceSyncPlaylist() {
        Bugsnag.leaveBreadcrumb("Using Force Sync to update playlist")
        syncPlaylist()
    }

    /**
     * Returns true only when it changed the mode from FULLSCREEN to PREVIEW, so the caller can
     * tell whether the call had an effect.
     */
    fun exitFullscreen(): Boolean {
        return if (screenMode.value == ScreenMode.FULLSCREEN) {
            setScreenMode(ScreenMode.PREVIEW)
            true
        } else false
    }

    /**
     * The first clock tick comes after 500 ms, then one every 1000 ms. postValue is needed because
     * TimerTask runs off the main thread. With no stored user, the Bugsnag user id and name are
     * null.
     */
    init {
        clockTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                _clockTime.postValue(System.currentTimeMillis())
            }
        }, 500, 1000)
        Bugsnag.setUser(
            user?.username, "",
            user?.username
        )
    }

    /** Subscribes to push messages on the user's topic: by the activity, and by the main screen after a login. */
    fun startObserving() {
        user?.username?.let { username ->
            notificationService.subscribe(username) {
                log("received ${it.topic}")
                // Messages on other topics are only logged. Only a message on the user's own topic
                // triggers reloadEvent.
                if (it.topic == username) {
                    _reloadEvent.postValue(Unit)
                }
            }
        }
    }
}
