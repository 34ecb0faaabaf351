/*
 * A WorkManager job that uploads every stored watch position in one request.
 */
package com.welbera.androidiptv.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.worker.WorkerProvider
import com.welbera.dataprovider.local.DPDatabase
import network.ApiService

/** Sends the saved watch positions to the server. */
class WatchStatusWorker(
    context: Context,
    params: WorkerParameters,
    private val api: ApiService,
    private val database: DPDatabase
) : CoroutineWorker(context, params) {

    /**
     * All rows are sent on each run and none are removed afterwards; a non-2xx response asks for a
     * retry.
     */
    override suspend fun doWork(): Result =
        if (api.setWatchStatus(database.watchStatusDao().getAll()).isSuccessful) Result.success() else Result.retry()

    class WorkerFactory(private val api: ApiService, private val database: DPDatabase) : WorkerProvider {
        override fun createWorker(context: Context, params: WorkerParameters): ListenableWorker =
            WatchStatusWorker(context, params, api, database)
    }
}
