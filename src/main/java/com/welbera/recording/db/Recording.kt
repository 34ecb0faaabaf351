/*
 * Keeps recordings in Room: one row per recording with its channel, title, status, file path and
 * time span, and a DAO that reads, adds, changes and removes rows.
 */
package com.welbera.recording.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update

/** A recording of a channel's programme: "scheduled", "running", "completed" or "canceled", into [path]. */
@Entity(tableName = "recordings")
data class Recording(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var channelId: Int = 0,
    var title: String = "",
    var status: String = "scheduled",
    var path: String = "",
    var start: Long = 0,
    var end: Long = 0
)

@Dao
abstract class RecordingDao {
    /**
     * Emits the whole list again, latest start first, whenever the table changes.
     */
    @Query("SELECT * FROM recordings ORDER BY start DESC")
    abstract fun observeAll(): LiveData<List<Recording>>

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM recordings WHERE id = :id")
    abstract suspend fun get(id: Int): Recording?

    @Query("SELECT * FROM recordings WHERE channelId = :channelId AND start = :start ORDER BY id DESC LIMIT 1")
    abstract suspend fun find(channelId: Int, start: Long): Recording?

    @Insert
    abstract suspend fun insert(recording: Recording): Long

    /**
     * Matches the row by its primary key id.
     */
    @Update
    abstract suspend fun update(recording: Recording)

    /**
     * Only removes the row; any file at its path stays.
     */
    @Query("DELETE FROM recordings WHERE id = :id")
    abstract suspend fun delete(id: Int)
}
