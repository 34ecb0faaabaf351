package app.sync

import app.storage.AppSettings
import com.welbera.dataprovider.local.DPDatabase
import network.AuthInterceptor

open class BaseRepository(protected val settings: AppSettings, private val authInterceptor: AuthInterceptor) {
    /** Makes the next panel call read the server and the account from the settings again. */
    fun clearCache() = authInterceptor.clearCache()
}

class ChannelRepository(private val database: DPDatabase) {
    /** The channel ids of a category, in the panel's order. */
    suspend fun getChannelIds(playlistId: Int) = database.channelDao().getIdsInCategory(playlistId)

    fun getChannel(id: Int) = database.channelDao().getChannel(id)
}

class ProgramRepository(private val database: DPDatabase) {
    suspend fun getCurrentProgram(epgChannelId: String) =
        database.programDao().getProgramAt(epgChannelId, System.currentTimeMillis())
}
