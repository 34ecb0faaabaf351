package app.guide

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.details.MediaViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import app.common.SingleLiveEvent
import app.storage.AppSettings
import com.welbera.dataprovider.local.ChannelDao
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.Program
import com.welbera.recording.Recorder
import com.welbera.recording.db.Recording
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import network.ApiService

/** The guide's channels with their programs, and the actions of its channel menu. */
class GuideViewModel(
    private val application: Application,
    api: ApiService,
    database: DPDatabase,
    settings: AppSettings,
    private val recorder: Recorder,
    errorHandler: CoroutineExceptionHandler
) : MediaViewModel(api, database, settings, errorHandler) {
    class MenuState(val channel: ChannelResult, val program: Program?, val recording: Recording?)

    /** The event text size in sp, from the font-size setting. */
    val textSize = when (settings.fontSize) { 2 -> 18f; 3 -> 22f; else -> 14f }

    /** The guide lists every channel, so playing from it steps through all of them. */
    val playlist = ChannelDao.ALL_CHANNELS
    val playerItems get() = getPlayers()
    val menuState = SingleLiveEvent<MenuState>()

    /** The grid is fed by [loadChannels]; nothing is posted here. */
    val channels: LiveData<PagingData<ChannelResult>> = MutableLiveData()
    override val content get() = channels
    private var source: PagingSource<Int, ChannelResult>? = null
    private val io = Dispatchers.IO + errorHandler

    /** Pages of channels from [position] (-1: the first), each with its programs from now on. */
    fun loadChannels(position: Int): Flow<PagingData<ChannelResult>> =
        Pager(PagingConfig(pageSize = PAGE, enablePlaceholders = false), position.coerceAtLeast(0)) {
            ChannelSource().also { source = it }
        }.flow

    fun openMenu(channel: ChannelResult, program: Program?) = viewModelScope.launch(io) {
        val recording = program?.let { database.recordingDao().find(channel.streamId, it.start) }
        menuState.postValue(MenuState(channel, program, recording))
    }

    /** A favourite changed: the channels load again. */
    override fun reload() {
        source?.invalidate()
    }

    fun addFavourite(type: String, id: Int) = addFavourite(id, type)

    fun removeFavourite(type: String, id: Int) = removeFavourite(id, type)

    fun scheduleRecording(channel: ChannelResult, program: Program) = viewModelScope.launch(io) {
        recorder.schedule(channel.streamId, program.title ?: channel.name.orEmpty(), program.start, program.end)
    }

    /** Cancels the recording the menu was opened with. */
    fun cancelRecording(program: Program) = viewModelScope.launch(io) {
        menuState.value?.recording?.takeIf { it.start == program.start }?.let { recorder.cancel(it.id) }
    }

    fun removeChannel(channel: ChannelResult) = viewModelScope.launch(io) {
        database.channelDao().deleteByIds(listOf(channel.streamId))
        reload()
    }

    /** At the program's start MainActivity's receiver shows the reminder. */
    fun setReminder(channel: ChannelResult, program: Program) {
        val intent = Intent("${application.packageName}.reminder").setPackage(application.packageName)
            .putExtra("id", program.id.toInt()).putExtra("title", program.title)
            .putExtra("channelId", channel.streamId).putExtra("channelTitle", channel.name)
            .putExtra("start", program.start)
        val operation = PendingIntent.getBroadcast(
            application, program.id.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        (application.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC_WAKEUP, program.start, operation)
    }

    fun reportChannel(streamId: Int, message: String) = report("live", streamId, message)

    private companion object {
        const val PAGE = 20
    }

    private inner class ChannelSource : PagingSource<Int, ChannelResult>() {
        /** A reload starts again from the first channel. */
        override fun getRefreshKey(state: PagingState<Int, ChannelResult>): Int? = null

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, ChannelResult> {
            // A key below 0 is a first page shorter than the others.
            val key = params.key ?: 0
            val offset = maxOf(0, key)
            val now = System.currentTimeMillis()
            val channels = database.channelDao().getPage(params.loadSize + minOf(0, key), offset)
            channels.forEach { channel ->
                channel.programs = channel.epgChannelId?.let { database.programDao().getProgramsFrom(it, now) }.orEmpty()
            }
            return LoadResult.Page(
                channels, if (offset == 0) null else offset - PAGE,
                if (channels.size < params.loadSize + minOf(0, key)) null else offset + channels.size
            )
        }
    }
}
