/*
 * The Room schema and data access objects for the local store: categories, channels, movies,
 * series, guide programmes, favourites, history, watch positions and recordings. The catalogue
 * DAOs offer id lists, deletes by id and REPLACE inserts, which can be combined inside their
 * transaction methods. The read queries add favourite flags and watch positions from the favorites
 * and watch_status tables.
 */
package com.welbera.dataprovider.local

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Transaction
import com.welbera.dataprovider.models.Category
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.SearchResult
import com.welbera.dataprovider.models.Favorite
import com.welbera.dataprovider.models.History
import com.welbera.dataprovider.models.Movie
import com.welbera.dataprovider.models.MovieResult
import com.welbera.dataprovider.models.Program
import com.welbera.dataprovider.models.Series
import com.welbera.dataprovider.models.SeriesResult
import com.welbera.dataprovider.models.WatchStatus
import com.welbera.recording.db.Recording
import com.welbera.recording.db.RecordingDao

/** The local copy of the panel's playlist and guide, and the account's favourites and watch positions. */
@Database(
    entities = [Category::class, Channel::class, Movie::class, Series::class, Program::class, Favorite::class, History::class, WatchStatus::class, Recording::class],
    version = 1,
    exportSchema = false
)
/**
 * Schema version 1 with schema export off; Room generates the DAO implementations.
 */
abstract class DPDatabase : RoomDatabase() {
    abstract fun categoryDao(): CategoryDao
    abstract fun channelDao(): ChannelDao
    abstract fun movieDao(): MovieDao
    abstract fun seriesDao(): SeriesDao
    abstract fun programDao(): ProgramDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun historyDao(): HistoryDao
    abstract fun watchStatusDao(): WatchStatusDao
    abstract fun recordingDao(): RecordingDao
}

/** Live, movie and series categories in one table, told apart by their type tag. */
@Dao
abstract class CategoryDao {
    /**
     * Not suspending, so this has to be called off the main thread.
     */
    @Query("SELECT categoryId FROM categories WHERE type = :type")
    abstract fun getIds(type: String): List<Int>

    /**
     * Deletes only within one type, so a live category and a movie category with the same id are
     * independent.
     */
    @Query("DELETE FROM categories WHERE type = :type AND categoryId IN (:ids)")
    abstract fun deleteByIds(ids: List<Int>, type: String)

    /**
     * Sorted by name for display.
     */
    @Query("SELECT * FROM categories WHERE type = :type ORDER BY name")
    abstract suspend fun getAll(type: String): List<Category>

    /**
     * REPLACE overwrites a row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(items: List<Category>)
}

@Dao
abstract class ChannelDao {
    /**
     * Runs the block in one database transaction, so the deletes and inserts inside it commit
     * together or not at all.
     */
    @Transaction
    open suspend fun transaction(block: suspend (ChannelDao) -> Unit) = block(this)

    /**
     * Blocking like the category id query, so it has to be called off the main thread.
     */
    @Query("SELECT streamId FROM channels")
    abstract fun getIds(): List<Int>

    @Query("DELETE FROM channels WHERE streamId IN (:ids)")
    abstract fun deleteByIds(ids: List<Int>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(items: List<Channel>)

    /**
     * A LiveData that Room re-queries and re-emits whenever the channels table changes.
     */
    @Query("SELECT * FROM channels ORDER BY number")
    abstract fun observeAll(): LiveData<List<Channel>>

    /**
     * Returns the first count channels in number order.
     */
    @Query("SELECT * FROM channels ORDER BY number LIMIT :count")
    abstract suspend fun getFirst(count: Int): List<Channel>

    /** A category's channels; [ALL_CHANNELS] gives every channel. */
    @Query("SELECT streamId FROM channels WHERE categoryId = :categoryId OR :categoryId = -1 ORDER BY number")
    abstract suspend fun getIdsInCategory(categoryId: Int): List<Int>

    /**
     * isFavourite is 1 when a favourite of type 'live' points at the channel, otherwise 0; the
     * result is null when no channel has this id.
     */
    @Query("SELECT c.*, EXISTS(SELECT 1 FROM favorites f WHERE f.type = 'live' AND f.itemId = c.streamId) AS isFavourite FROM channels c WHERE streamId = :id")
    abstract fun getChannel(id: Int): ChannelResult?

    @Query("SELECT c.*, EXISTS(SELECT 1 FROM favorites f WHERE f.type = 'live' AND f.itemId = c.streamId) AS isFavourite FROM channels c ORDER BY number LIMIT :limit OFFSET :offset")
    abstract suspend fun getPage(limit: Int, offset: Int): List<ChannelResult>

    /** Channels, movies and series whose name matches [pattern], a LIKE pattern. */
    @Query(
        "SELECT 'live' AS type, streamId AS id, name, logo AS image FROM channels WHERE name LIKE :pattern " +
            "UNION ALL SELECT 'movie', streamId, name, streamIcon FROM movies WHERE name LIKE :pattern " +
            "UNION ALL SELECT 'series', seriesId, name, cover FROM series WHERE name LIKE :pattern " +
            "ORDER BY name LIMIT :limit OFFSET :offset"
    )
    /**
     * The union is ordered by name as a whole and paged after merging, so limit 20 with offset 20
     * gives the 21st to 40th match across all three kinds. Wildcards must be part of the pattern,
     * as in "%news%".
     */
    abstract suspend fun search(pattern: String, limit: Int, offset: Int): List<SearchResult>

    companion object {
        // Matches the -1 literal in getIdsInCategory's query, so the two must change together.
        const val ALL_CHANNELS = -1
    }
}

@Dao
abstract class MovieDao {
    /**
     * The same one-transaction wrapper as ChannelDao's.
     */
    @Transaction
    open suspend fun transaction(block: suspend (MovieDao) -> Unit) = block(this)

    @Query("SELECT streamId FROM movies")
    abstract fun getIds(): List<Int>

    @Query("DELETE FROM movies WHERE streamId IN (:ids)")
    abstract fun deleteByIds(ids: List<Int>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(items: List<Movie>)

    /**
     * The LEFT JOIN keeps movies with no saved position, and watchedTime is then null. status is
     * 'watching' only for a position above 0 and null otherwise.
     */
    @Query("SELECT m.*, EXISTS(SELECT 1 FROM favorites f WHERE f.type = 'movie' AND f.itemId = m.streamId) AS isFavourite, " +
        "w.position AS watchedTime, CASE WHEN w.position > 0 THEN 'watching' END AS status " +
        "FROM movies m LEFT JOIN watch_status w ON w.type = 'movie' AND w.itemId = m.streamId WHERE m.streamId = :id")
    abstract suspend fun getMovie(id: Int): MovieResult?
}

@Dao
abstract class SeriesDao {
    @Transaction
    open suspend fun transaction(block: suspend (SeriesDao) -> Unit) = block(this)

    @Query("SELECT seriesId FROM series")
    abstract fun getIds(): List<Int>

    @Query("DELETE FROM series WHERE seriesId IN (:ids)")
    abstract fun deleteByIds(ids: List<Int>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(items: List<Series>)

    /**
     * Null when the series is not stored; saveSeriesHistory then falls back to the episode's
     * title.
     */
    @Query("SELECT s.*, EXISTS(SELECT 1 FROM favorites f WHERE f.type = 'series' AND f.itemId = s.seriesId) AS isFavourite FROM series s WHERE seriesId = :id")
    abstract suspend fun getSeries(id: Int): SeriesResult?
}

@Dao
abstract class ProgramDao {
    /**
     * Wraps the block in one transaction, like the other catalogue DAOs.
     */
    @Transaction
    open suspend fun transaction(block: suspend (ProgramDao) -> Unit) = block(this)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(program: Program)

    /**
     * Counts the programme rows across all channels.
     */
    @Query("SELECT COUNT(*) FROM programs")
    abstract fun count(): Int

    /**
     * The interval is half-open, so for time t the programme starting at t is returned, not the
     * one ending at t.
     */
    @Query("SELECT * FROM programs WHERE channelId = :channelId AND start <= :time AND `end` > :time LIMIT 1")
    abstract suspend fun getProgramAt(channelId: String, time: Long): Program?

    @Query("SELECT * FROM programs WHERE channelId = :channelId AND `end` > :from ORDER BY start")
    abstract suspend fun getProgramsFrom(channelId: String, from: Long): List<Program>
}

@Dao
abstract class FavoriteDao {
    /**
     * Ordered by the stored position column.
     */
    @Query("SELECT * FROM favorites ORDER BY position")
    abstract suspend fun getAll(): List<Favorite>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAll(items: List<Favorite>)

    /**
     * Removes one favourite by its type and item id, the same pair FavoriteWorker matches on.
     */
    @Query("DELETE FROM favorites WHERE type = :type AND itemId = :itemId")
    abstract suspend fun delete(type: String, itemId: Int)
}

@Dao
abstract class HistoryDao {
    /**
     * Newest entries first.
     */
    @Query("SELECT * FROM history ORDER BY timestamp DESC")
    abstract suspend fun getAll(): List<History>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(history: History)
}

@Dao
abstract class WatchStatusDao {
    /**
     * WatchStatusWorker reads the whole table for upload.
     */
    @Query("SELECT * FROM watch_status")
    abstract suspend fun getAll(): List<WatchStatus>

    /**
     * REPLACE, so saving a position again overwrites the row with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(status: WatchStatus)
}
