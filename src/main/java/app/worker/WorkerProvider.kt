package app.worker

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters

/** Builds one kind of worker with what it needs beside the two standard arguments. */
interface WorkerProvider {
    fun createWorker(context: Context, params: WorkerParameters): ListenableWorker
}

/** WorkManager's factory for the app: each worker class name to its provider. */
class AppWorkerFactory(private val providers: Map<String, WorkerProvider>) : WorkerFactory() {
    override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) =
        providers[workerClassName]?.createWorker(appContext, workerParameters)
}
