/*
 * Runs the EPG program sync as a WorkManager coroutine worker, shown as foreground work with an
 * ongoing notification. Construction gets the notification manager and posts an initial
 * notification with a count of 0. doWork then calls the repository's syncPrograms, refreshing the
 * notification with each count the callback reports. On completion it stores the current time
 * under "epg_update" in the settings. Any exception is reported to the error logger and becomes a
 * failure result. The nested factory lets a WorkerProvider-based setup build the worker with its
 * repository and settings.
 */
package com.welbera.androidiptv.workmanager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.logging.AppLogger
import app.sync.SyncRepository
import app.storage.AppSettings
import app.worker.WorkerProvider
import com.bugsnag.android.BreadcrumbType
import com.phtvqd.qd.R

class SyncWorker(
    context : Context,
    workerParameters: WorkerParameters,
    private val repository: SyncRepository,
    private val settings: AppSettings
) : CoroutineWorker(context.applicationContext, workerParameters){

    private val notificationManager : NotificationManager
    private val channelId = "sync-epg"

    init {
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This must come after the notificationManager assignment, because buildForegroundInfo
        // uses it to create the channel. channelId is already set, since initializers and init
        // blocks run in declaration order.
        setForegroundAsync(buildForegroundInfo(0))
    }

    override suspend fun doWork(): Result {
        return try {
            AppLogger.log("Syncing EPG")
            var total = 0
            // The repository reports a running count.
            repository.syncPrograms { count ->
                total = count
                // Each report replaces the notification text with the latest count; for example,
                // 250 shows "Synced 250 items". The returned future is not awaited.
                setForegroundAsync(buildForegroundInfo(total))
            }
            val dateStamp = System.currentTimeMillis()
            // Stored in epoch milliseconds, and only after syncPrograms returns without throwing,
            // so a failed sync keeps the previous stamp.
            settings.preferences.get("epg_update").set(dateStamp)
            AppLogger.log("Syncing EPG successful")
            return Result.success()
        } catch (e : Exception) {
            e.printStackTrace()
            AppLogger.instance().leaveBreadcrumb(BreadcrumbType.ERROR, "EPG sync failed", mapOf("error" to e.stackTraceToString()))
            AppLogger.instance().notifyError(e, null)
            // failure rather than retry, so WorkManager does not reschedule this attempt.
            Result.failure()
        }
    }

    class WorkerFactory(
        private val repository: SyncRepository,
        private val settings: AppSettings
    ) : WorkerProvider {
        override fun createWorker(context: Context, params: WorkerParameters): ListenableWorker {
            return SyncWorker(context, params, repository, settings)
        }
    }

    private fun buildForegroundInfo(count: Int): ForegroundInfo {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating a channel with an existing id only updates its name and description, so
            // repeating this on every progress update adds no duplicate channels.
            val channel = NotificationChannel(channelId,"Sync EPG",NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "Sync EPG in background"
            notificationManager.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(applicationContext, channelId)
        builder.setContentTitle("Syncing EPG")
        builder.setTicker("Syncing EPG")
        builder.setContentText("Synced $count items")
        builder.setSmallIcon(R.drawable.ic_update)
        builder.setSilent(true)
        builder.setOngoing(true)
        // Notification id 100 is reused on every call, so each update replaces the same
        // notification.
        return ForegroundInfo(100, builder.build(), 0)
    }

}
