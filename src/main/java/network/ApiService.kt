/*
 * Declares the panel calls Retrofit makes. These are GET queries on player_api.php selected by an
 * action parameter, POST bodies for favorites, messages, reports and watch status, and a streamed
 * XMLTV download. Most calls return a Response wrapper, so a non-2xx status arrives as a response
 * with a null body rather than an exception. getGuide returns the raw body, so it throws on an
 * HTTP failure instead. The classes at the end are the JSON shapes that Gson maps responses and
 * the report body to.
 */
package network

import com.welbera.dataprovider.models.Category
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.Favorite
import com.welbera.dataprovider.models.WatchStatus
import com.welbera.dataprovider.models.Episode
import com.welbera.dataprovider.models.MovieInfo
import com.welbera.dataprovider.models.App
import com.welbera.dataprovider.models.Menu
import com.welbera.dataprovider.models.Message
import com.welbera.dataprovider.models.SectionItem
import com.welbera.dataprovider.models.Theme
import com.welbera.dataprovider.models.Movie
import com.welbera.dataprovider.models.Series
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.User
import com.welbera.dataprovider.models.UserConfig
import com.google.gson.annotations.SerializedName
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

/** The IPTV panel's API; [AuthInterceptor] adds the server and the account to each call. */
interface ApiService {
    /** The account's details, for the account given here rather than the stored one. */
    @GET("player_api.php")
    suspend fun login(@Query("username") username: String, @Query("password") password: String): Response<LoginResponse>

    /**
     * Live channel categories. The two calls below are the movie and series counterparts, all
     * sharing the Category shape.
     */
    @GET("player_api.php?action=get_live_categories")
    suspend fun getCategories(): Response<List<Category>>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getMovieCategories(): Response<List<Category>>

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(): Response<List<Category>>

    /**
     * The whole live channel list in one response, with no paging parameter.
     */
    @GET("player_api.php?action=get_live_streams")
    suspend fun getChannels(): Response<List<Channel>>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun getMovies(): Response<List<Movie>>

    @GET("player_api.php?action=get_series")
    suspend fun getSeries(): Response<List<Series>>

    /** The XMLTV guide. */
    @Streaming
    @GET("xmltv.php")
    suspend fun getGuide(): ResponseBody

    /**
     * Favorites are read here and changed by the add and remove calls, which send the Favorite as
     * a JSON body.
     */
    @GET("player_api.php?action=get_favorites")
    suspend fun getFavorites(): Response<List<Favorite>>

    @POST("player_api.php?action=add_favorite")
    suspend fun addFavorite(@Body favorite: Favorite): Response<Unit>

    /**
     * Messages are read here; sending one posts it as a JSON body.
     */
    @GET("player_api.php?action=get_messages")
    suspend fun getMessages(): Response<List<Message>>

    @POST("player_api.php?action=send_message")
    suspend fun sendMessage(@Body message: Message): Response<Unit>

    @POST("player_api.php?action=remove_favorite")
    suspend fun removeFavorite(@Body favorite: Favorite): Response<Unit>

    /** A viewer's report of a broken movie, series or channel. */
    @POST("player_api.php?action=report")
    suspend fun report(@Body report: Report): Response<Unit>

    /**
     * Only the info object of the reply is mapped; a reply without it gives a MovieInfoResponse
     * whose info is null.
     */
    @GET("player_api.php?action=get_vod_info")
    suspend fun getMovieInfo(@Query("vod_id") movieId: Int): Response<MovieInfoResponse>

    /**
     * The series id is sent as series_id, and the reply is mapped directly to a list of episodes.
     */
    @GET("player_api.php?action=get_series_info")
    suspend fun getEpisodes(@Query("series_id") seriesId: Int): Response<List<Episode>>

    @GET("player_api.php?action=get_home")
    suspend fun getHome(): Response<List<HomeSection>>

    /**
     * A null type leaves the parameter out of the URL, so the request carries no type.
     */
    @GET("player_api.php?action=get_menus")
    suspend fun getMenus(@Query("type") type: Int?): Response<List<Menu>>

    @GET("player_api.php?action=get_apps")
    suspend fun getApps(): Response<List<App>>

    @GET("player_api.php?action=get_themes")
    suspend fun getThemes(): Response<List<Theme>>

    /**
     * Sends a batch of statuses in one call; an empty list still makes a request.
     */
    @POST("player_api.php?action=set_watch_status")
    suspend fun setWatchStatus(@Body status: List<WatchStatus>): Response<Unit>
}

/**
 * Any of the three JSON objects may be absent, and Gson then leaves that field null.
 */
class LoginResponse(
    @SerializedName("user_info") val userInfo: User?,
    @SerializedName("server_info") val serverInfo: Server?,
    @SerializedName("user_config") val userConfig: UserConfig?
)

class MovieInfoResponse(val info: MovieInfo?)

/**
 * Serialized with item_id as the JSON key for itemId.
 */
data class Report(val type: String, @SerializedName("item_id") val itemId: Int, val message: String)

/** A home row as the panel sends it. */
class HomeSection(val title: String, val height: Int, val items: List<SectionItem>)
