package com.welbera.recording

import android.content.Context
import app.storage.AppSettings
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.recording.db.Recording
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Records channels: at a scheduled recording's start it saves the channel's stream from the panel into a
 * file under the recording directory setting, until its end or until stopped, then marks it completed.
 */
class Recorder(private val context: Context, private val settings: AppSettings, private val database: DPDatabase, private val http: OkHttpClient) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<Int, Job>()
    private val dao get() = database.recordingDao()

    /** The recording directory setting, or the app's own recordings folder. */
    val directory: File
        get() = File(settings.recordingPath.ifBlank { File(context.filesDir, "recordings").path })

    suspend fun schedule(channelId: Int, title: String, start: Long, end: Long): Recording {
        val recording = Recording(channelId = channelId, title = title, start = start, end = end)
        recording.id = dao.insert(recording).toInt()
        jobs[recording.id] = scope.launch { record(recording) }
        return recording
    }

    private suspend fun record(recording: Recording) {
        delay(recording.start - System.currentTimeMillis())
        val user = settings.user ?: return
        val server = settings.server ?: return
        val channel = database.channelDao().getChannel(recording.channelId) ?: return
        val file = File(directory.apply { mkdirs() }, "${recording.id}-${recording.channelId}.ts")
        dao.update(recording.copy(status = "running", path = file.path))
        try {
            withTimeoutOrNull(recording.end - System.currentTimeMillis()) {
                http.newCall(Request.Builder().url(channel.getStreamUrl(user, server, "ts")).build()).execute().use { response ->
                    val input = response.body!!.byteStream()
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (isActive) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // The stream can't be reached (the panel is down): the recording is not made. Its job is
            // removed first, so that cancel marks it instead of cancelling this coroutine.
            jobs.remove(recording.id)
            return cancel(recording.id)
        }
        finish(recording.id, keep = true)
    }

    /** Ends a running recording: kept as completed, or deleted with its file. */
    private suspend fun finish(id: Int, keep: Boolean) {
        jobs.remove(id)
        val recording = dao.get(id) ?: return
        if (keep) dao.update(recording.copy(status = "completed"))
        else delete(recording)
    }

    /** A scheduled recording is not made. */
    suspend fun cancel(id: Int) {
        jobs.remove(id)?.cancel()
        dao.get(id)?.let { dao.update(it.copy(status = "canceled")) }
    }

    suspend fun stop(id: Int, keep: Boolean) {
        jobs.remove(id)?.cancel()
        finish(id, keep)
    }

    suspend fun delete(recording: Recording) {
        File(recording.path).takeIf { recording.path.isNotEmpty() }?.delete()
        dao.delete(recording.id)
    }
}
