/*
 * Refreshes the local database from the remote API and from a program parser, with all work on the
 * IO dispatcher. syncPlaylist pulls live, movie and series categories, then channels, movies and
 * series, in that fixed order. For each kind it deletes stored rows whose ids the server no longer
 * returns and inserts the fresh list. Each of the six steps has its own try block, so a failure is
 * counted and the rest still run, and the error count picks the returned SyncStatus. syncPrograms
 * streams parsed programs into the program table and reports a running count, and both methods
 * call clearCache from BaseRepository first.
 */
package app.sync

import com.welbera.dataprovider.local.DPDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.withContext

import network.ApiService
import network.AuthInterceptor
import parser.ProgramParser
import app.storage.AppSettings
import app.logging.AppLogger.log

import kotlin.system.measureTimeMillis

/**
 * Only the API, database and parser are kept for this class's own work; settings and the auth
 * interceptor are passed straight to BaseRepository.
 */
class SyncRepository(
    private val api: ApiService,
    private val database: DPDatabase,
    settings: AppSettings,
    private val parser: ProgramParser,
    authInterceptor: AuthInterceptor,
) : BaseRepository(settings, authInterceptor) {

    suspend fun syncPlaylist(): SyncStatus = withContext(Dispatchers.IO) {
        // totalTime adds up only the steps that finish without throwing, while errors counts the
        // steps whose fetch or database work threw.
        var totalTime = 0L
        var errors = 0
        clearCache()
        try {
            val time = measureTimeMillis {
                val data = api.getCategories().body()
                // A null body, as Retrofit gives for an unsuccessful response, skips this step
                // without counting an error, yet its time is still logged and added.
                if (data != null) {
                    val ids = data.map { it.categoryId }
                    // Remove stored categories the server no longer lists, then store the fresh ones
                    val stale = database.categoryDao().getIds("live").minus(ids.toSet())
                    database.categoryDao().deleteByIds(stale, "live")
                    database.categoryDao().insertAll(data)
                }
            }
            // Milliseconds are shown as seconds, so 1530 ms prints as 1.53.
            log("Took ${time.toDouble() / 1000} seconds to update live categories")
            totalTime += time
        } catch (t: Exception) {
            errors++
            t.printStackTrace()
        }

        try {
            val time = measureTimeMillis {
                val data = api.getMovieCategories().body()
                if (data != null) {
                    val ids = data.map { it.categoryId }
                    // Movie categories share categoryDao with live ones. The "movie" tag
                    // limits the stale check and delete to that type.
                    val stale = database.categoryDao().getIds("movie").minus(ids.toSet())
                    database.categoryDao().deleteByIds(stale, "movie")
                    database.categoryDao().insertAll(data)
                }
            }
            log("Took ${time.toDouble() / 1000} seconds to update movie categories")
            totalTime += time
        } catch (t: Exception) {
            errors++
            t.printStackTrace()
        }

        try {
            val time = measureTimeMillis {
                val data = api.getSeriesCategories().body()
                if (data != null) {
                    val ids = data.map { it.categoryId }
                    val stale = database.categoryDao().getIds("series").minus(ids.toSet())
                    database.categoryDao().deleteByIds(stale, "series")
                    database.categoryDao().insertAll(data)
                }
            }
            log("Took ${time.toDouble() / 1000} seconds to update series categories")
            totalTime += time
        } catch (t: Exception) {
            errors++
            t.printStackTrace()
        }

        try {
            val time = measureTimeMillis {
                val data = api.getChannels()
                database.channelDao().transaction {
                    // Because the body is read inside the transaction block, a null body leaves it
                    // before any delete or insert runs.
                    val channels = data.body() ?: return@transaction
                    val ids = channels.map { it.channelId }
                    // Stale rows are deleted in chunks of 10 ids
                    for (chunk in database.channelDao().getIds().minus(ids.toSet()).chunked(10)) {
                        // With 25 stale ids this runs three times, with 10, 10 and 5 ids.
                        database.channelDao().deleteByIds(chunk)
                    }
                    database.channelDao().insertAll(channels)
                }
            }
            log("Took ${time.toDouble() / 1000} seconds to update channels")
            totalTime += time
        } catch (t: Exception) {
            errors++
            t.printStackTrace()
        }

        try {
            val time = measureTimeMillis {
                val data = api.getMovies()
                database.movieDao().transaction {
                    val movies = data.body() ?: return@transaction
                    val ids = movies.map { it.movieId }
                    for (chunk in database.movieDao().getIds().minus(ids.toSet()).chunked(10)) {
                        database.movieDao().deleteByIds(chunk)
                    }
                    database.movieDao().insertAll(movies)
                }
            }
            log("Took ${time.toDouble() / 1000} seconds to update movies")
            totalTime += time
        } catch (t: Exception) {
            t.printStackTrace()
            errors++
        }

        try {
            val time = measureTimeMillis {
                val data = api.getSeries()
                database.seriesDao().transaction {
                    val series = data.body() ?: return@transaction
                    val ids = series.map { it.seriesId }
                    for (chunk in database.seriesDao().getIds().minus(ids.toSet()).chunked(10)) {
                        database.seriesDao().deleteByIds(chunk)
                    }
                    database.seriesDao().insertAll(series)
                }
            }
            log("Took ${time.toDouble() / 1000} seconds to update series")
            totalTime += time
        } catch (t: Exception) {
            errors++
            t.printStackTrace()
        }
        log("Took ${totalTime.toDouble() / 1000} seconds to update playlist in total")
        // If only the movie fetch throws, errors is 1 and the result is COMPLETED_WITH_ERROR, even
        // though the other five steps have still run.
        return@withContext if (errors == 0) SyncStatus.COMPLETED else SyncStatus.COMPLETED_WITH_ERROR
    }

    suspend fun syncPrograms(progress: (Int) -> Unit) {
        withContext(Dispatchers.IO) {
            clearCache()
            var count = 0
            val start = System.currentTimeMillis()

            // All inserts for the stream run inside this one transaction block, and the log lines
            // after consumeEach run only once the channel is closed and drained.
            database.programDao().transaction { dao ->
                // The parser streams programs through a channel bound to this coroutine scope
                parser.parse(this@withContext).consumeEach { program ->
                    dao.insert(program)
                    // count is incremented before the call, so progress gets 1 for the first
                    // program, 2 for the second, and so on; it is invoked on the IO dispatcher,
                    // not the caller's thread.
                    progress(++count)
                }
                log("Time to parse and save ${System.currentTimeMillis() - start}")
                log("Total Items in Database ${database.programDao().count()}")
            }
        }
    }

    /**
     * syncPlaylist returns only COMPLETED or COMPLETED_WITH_ERROR.
     */
    enum class SyncStatus {
        STARTED,
        WORKING,
        COMPLETED,
        COMPLETED_WITH_ERROR,
        ERROR
    }
}
