/*
 * A background job that asks the package manager which activities can open a video stream URL. It
 * stores them in settings as the selectable player list, after the built-in default player.
 */
package com.welbera.androidiptv.workmanager

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.data.PlayerDefaults
import app.storage.AppSettings
import app.worker.WorkerProvider
import com.welbera.dataprovider.models.PlayerItem

/** Finds the installed apps that play a video stream, for the player pickers. */
class ExternalPlayerWorker(
    context: Context,
    params: WorkerParameters,
    private val settings: AppSettings
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // The URI only serves to match intent filters for an http video; nothing is fetched from
        // it.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://localhost/stream.ts"), "video/*")
        val packageManager = applicationContext.packageManager
        // Ids start at 2 in query order: the first app found gets 2, the second gets 3.
        val players = packageManager.queryIntentActivities(intent, 0).mapIndexed { index, info ->
            PlayerItem(index + 2, info.loadLabel(packageManager).toString(), info.activityInfo.packageName, info.activityInfo.name)
        }
        // The default player always comes first, and each run replaces the whole stored list.
        settings.playerItems = listOf(PlayerDefaults.DEFAULT_PLAYER) + players
        return Result.success()
    }

    class WorkerFactory(private val settings: AppSettings) : WorkerProvider {
        override fun createWorker(context: Context, params: WorkerParameters): ListenableWorker =
            ExternalPlayerWorker(context, params, settings)
    }
}
