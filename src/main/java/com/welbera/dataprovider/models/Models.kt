package com.welbera.dataprovider.models

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/** A live, movie or series category of the panel; [type] is the tag the panel gives each list. */
@Entity(tableName = "categories", primaryKeys = ["categoryId", "type"])
data class Category(
    @SerializedName("category_id") var categoryId: Int = 0,
    @SerializedName("category_name") var name: String = "",
    var type: String = "live"
)

@Entity(tableName = "channels")
open class Channel(
    @PrimaryKey @SerializedName("stream_id") var streamId: Int = 0,
    var name: String? = null,
    @SerializedName("num") var number: Int = 0,
    @SerializedName("stream_icon") var logo: String? = null,
    @SerializedName("epg_channel_id") var epgChannelId: String? = null,
    @SerializedName("category_id") var categoryId: Int = 0
) {
    /** The panel names a channel by its stream id. */
    val id: Int get() = streamId
    val channelId: Int get() = streamId

    fun getStreamUrl(user: User, server: Server, extension: String) =
        "${server.url}/live/${user.username}/${user.password}/$streamId.$extension"
}

/** A channel as the screens read it, with whether it is a favourite. */
class ChannelResult : Channel() {
    var isFavourite: Boolean = false

    /** The guide's programs of this channel, from now on. */
    @Ignore
    var programs: List<Program> = emptyList()
}

@Entity(tableName = "movies")
open class Movie(
    @PrimaryKey @SerializedName("stream_id") var streamId: Int = 0,
    var name: String? = null,
    @SerializedName("stream_icon") var streamIcon: String? = null,
    @SerializedName("category_id") var categoryId: Int = 0,
    @SerializedName("container_extension") var containerExtension: String = "mp4",
    var plot: String? = null,
    var trailer: String? = null
) {
    val id: Int get() = streamId
    val movieId: Int get() = streamId
    val icon: String? get() = streamIcon

    fun getStreamUrl(user: User, server: Server) =
        "${server.url}/movie/${user.username}/${user.password}/$streamId.$containerExtension"
}

@Entity(tableName = "series")
open class Series(
    @PrimaryKey @SerializedName("series_id") var seriesId: Int = 0,
    var name: String? = null,
    var cover: String? = null,
    @SerializedName("category_id") var categoryId: Int = 0,
    var plot: String? = null,
    var trailer: String? = null
)

/** A guide entry; a re-synced program (same channel and start) replaces its row. */
@Entity(tableName = "programs", indices = [Index(value = ["channelId", "start"], unique = true)])
data class Program(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var channelId: String = "",
    var start: Long = 0,
    var end: Long = 0,
    var title: String? = null,
    var description: String? = null
)

/** A favourite movie, series or live channel ([type] "movie", "series" or "live"). */
@Entity(tableName = "favorites", primaryKeys = ["type", "itemId"])
data class Favorite(
    var type: String = "",
    @SerializedName("item_id") var itemId: Int = 0,
    var position: Int = 0
)

/** The watch position of a movie or episode. */
@Entity(tableName = "watch_status", primaryKeys = ["type", "itemId"])
data class WatchStatus(
    var type: String = "",
    @SerializedName("item_id") var itemId: Int = 0,
    var position: Long = 0,
    var duration: Long = 0,
    @SerializedName("updated_at") var updatedAt: Long = 0
)

/** A movie or series the account watched, newest first in the home's history row. */
@Entity(tableName = "history", primaryKeys = ["type", "contentId"])
data class History(
    var contentId: Int = 0,
    var timestamp: Long = 0,
    var type: String = "",
    var name: String = "",
    var image: String = ""
)

/** A movie as the screens read it: whether it is a favourite and where watching stopped. */
class MovieResult : Movie() {
    var isFavourite: Boolean = false
    var watchedTime: Long? = null

    /** "watching" once a position is saved. */
    var status: String? = null
    val position: Long? get() = watchedTime
}

class SeriesResult : Series() {
    var isFavourite: Boolean = false
}

/** A channel, movie or series found by a search ([type] "live", "movie" or "series"). */
data class SearchResult(val type: String, val id: Int, val name: String?, val image: String?)

/** The panel's details of a movie. */
data class MovieInfo(val name: String? = null, val plot: String? = null, val trailer: String? = null, val duration: String? = null)

/** An episode of a series; parcelled as JSON for the series player's arguments. */
data class Episode(
    val id: Int = 0,
    @SerializedName("series_id") val seriesId: Int = 0,
    val season: Int = 0,
    @SerializedName("episode_num") val episodeNum: Int = 0,
    val title: String = "",
    @SerializedName("container_extension") val containerExtension: String = "mp4",
    val info: Info? = null,
    @SerializedName("watch_status") val watchStatus: String? = null,
    @SerializedName("last_position") val lastPosition: Long = 0
) : Parcelable {
    val watchedTime: Long get() = lastPosition

    fun getStreamUrl(user: User, server: Server) =
        "${server.url}/series/${user.username}/${user.password}/$id.$containerExtension"

    data class Info(val image: String? = null, @SerializedName("duration_secs") val durationSecs: Long = 0)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    companion object CREATOR : Parcelable.Creator<Episode> {
        override fun createFromParcel(source: Parcel): Episode = Gson().fromJson(source.readString(), Episode::class.java)
        override fun newArray(size: Int) = arrayOfNulls<Episode>(size)
    }
}

/** A past programme of a channel's archive; parcelled as JSON for the catch-up player's arguments. */
data class Catchup(
    val title: String = "",
    @SerializedName("stream_id") val streamId: Int = 0,
    val start: Long = 0,
    @SerializedName("duration_minutes") val durationMinutes: Int = 0
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    companion object CREATOR : Parcelable.Creator<Catchup> {
        override fun createFromParcel(source: Parcel): Catchup = Gson().fromJson(source.readString(), Catchup::class.java)
        override fun newArray(size: Int) = arrayOfNulls<Catchup>(size)
    }
}

enum class SortOrder { DEFAULT, A_TO_Z, Z_TO_A, DATE_ADDED }

/** An entry of a menu: the panel's menus and the action sheets' entries. */
open class Menu(val id: Int, val title: String)

/** A player for a kind of content: the built-in one has a blank package. */
data class PlayerItem(
    val id: Int = 0,
    val name: String = "",
    val packageName: String = "",
    val activityName: String = ""
)

data class Server(val url: String = "")

data class User(
    val username: String = "",
    val password: String = "",
    val status: String? = null,
    /** 1 when the panel took the account. */
    val auth: Int = 0,
    @SerializedName("exp_date") val expDate: Long? = null
)

/** What the panel configures for the account: theme, logo, intro video. */
data class UserConfig(
    val theme: String? = null,
    val logo: String? = null,
    @SerializedName("intro_video_url") val introVideoUrl: String? = null,
    val timestamp: Long = 0
)

/** A message between the account and its provider; [sender] is the user name or "provider". */
data class Message(
    val id: Int = 0,
    val message: String = "",
    val sender: String = "",
    @SerializedName("created_at") val createdAt: Long = 0
)

/** An item of a home section: a movie, series, live channel, app, theme or notification of the panel. */
data class SectionItem(
    val id: Int = 0,
    val type: String = "",
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    val background: String? = null
)

/** A row of the home screen; a height of -1 asks for the large row. */
data class Section(val title: String = "", val height: Int = 0, val items: List<Any> = emptyList())

/** An app the panel recommends. */
data class App(
    val id: Int = 0,
    val name: String = "",
    val image: String? = null,
    @SerializedName("package_name") val packageName: String = ""
)

/** A theme of the panel: the screen's background colour. */
data class Theme(val id: Int = 0, val name: String = "", val color: String = "")
