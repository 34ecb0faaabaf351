/*
 * A favourites sync run by WorkManager. It fetches the server's list, uploads each local favourite
 * the server lacks, then stores the server's list locally. A failed fetch or upload asks
 * WorkManager to retry the whole job.
 */
package com.welbera.androidiptv.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.worker.WorkerProvider
import com.welbera.dataprovider.local.DPDatabase
import network.ApiService

/** Sends the favourites the server lacks to it, then keeps the server's list locally. */
class FavoriteWorker(
    context: Context,
    params: WorkerParameters,
    private val api: ApiService,
    private val database: DPDatabase
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A null body, as from an error response, means a retry.
        val remote = api.getFavorites().body() ?: return Result.retry()
        // Matched on type and item id. For example, a local movie 9 is sent when the server only
        // has live 5.
        val missing = database.favoriteDao().getAll().filter { local ->
            remote.none { it.type == local.type && it.itemId == local.itemId }
        }
        // any stops at the first failed upload, so the remaining ones wait for the retry, by which
        // time the earlier ones are on the server.
        if (missing.any { !api.addFavorite(it).isSuccessful }) return Result.retry()
        // Stores the list fetched before the uploads; local rows are never deleted here.
        database.favoriteDao().insertAll(remote)
        return Result.success()
    }

    class WorkerFactory(private val api: ApiService, private val database: DPDatabase) : WorkerProvider {
        override fun createWorker(context: Context, params: WorkerParameters): ListenableWorker =
            FavoriteWorker(context, params, api, database)
    }
}
