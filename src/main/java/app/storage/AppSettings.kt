package app.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.data.PlayerDefaults
import base.BaseActivity
import com.google.gson.Gson
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.User
import com.welbera.dataprovider.models.UserConfig
import kotlin.reflect.KClass

/** The app's one settings store: the panel's address, the account and the typed preferences. */
class AppSettings(context: Context) {
    @JvmField
    val preferences = Preferences(context.getSharedPreferences("settings", Context.MODE_PRIVATE))

    /** The panel server's base URL, such as http://host:port. */
    var baseUrl: String
        get() = preferences.get("base_url").get(String::class).orEmpty()
        set(value) = preferences.get("base_url").set(value)
    var credentials: Credentials
        get() = preferences.get("credentials").get(Credentials::class) ?: Credentials()
        set(value) = preferences.get("credentials").set(value)
    var user: User?
        get() = preferences.get("user").get(User::class)
        set(value) = preferences.get("user").set(value)
    var server: Server?
        get() = preferences.get("server").get(Server::class)
        set(value) = preferences.get("server").set(value)

    private val _userConfig = MutableLiveData(preferences.get("user_config").get(UserConfig::class) ?: UserConfig())
    val userConfig: LiveData<UserConfig> get() = _userConfig

    fun setUserConfig(config: UserConfig?) {
        preferences.get("user_config").set(config)
        _userConfig.postValue(config ?: UserConfig())
    }

    val tvPlayerItem: PlayerItem get() = player("live_player")
    val vodPlayerItem: PlayerItem get() = player("movie_player")
    val audioPlayerItem: PlayerItem get() = player("audio_player")
    val radioPlayerItem: PlayerItem get() = player("radio_player")
    val previewPlayerItem: PlayerItem get() = player("preview_player")

    /** The built-in player and the external players installed on the device. */
    var playerItems: List<PlayerItem>
        get() = preferences.get("player_items").get(Array<PlayerItem>::class)?.toList() ?: listOf(PlayerDefaults.DEFAULT_PLAYER)
        set(value) = preferences.get("player_items").set(value.toTypedArray())
    var lastPlaylistSync: Long
        get() = preferences.get("last_playlist_sync").get(Long::class) ?: 0L
        set(value) = preferences.get("last_playlist_sync").set(value)
    var isFirstRun: Boolean
        get() = preferences.get("first_run").get(Boolean::class) ?: true
        set(value) = preferences.get("first_run").set(value)

    /** 1: 12 hours, 2: 24 hours. */
    var timeFormat: Int
        get() = preferences.get("time_format").get(Int::class) ?: 2
        set(value) = preferences.get("time_format").set(value)

    /** The guide's text: 1 normal, 2 large, 3 extra large. */
    var fontSize: Int
        get() = preferences.get("font_size").get(Int::class) ?: 1
        set(value) = preferences.get("font_size").set(value)

    /** The preference key of the panel's theme. */
    @JvmField
    val themeKey = BaseActivity.THEME

    /** The account the panel signed in. */
    val accountInfo: User? get() = user
    val livePlayer: PlayerItem get() = tvPlayerItem

    /** The parental control PIN; blank when none is set. */
    var pin: String
        get() = preferences.get("parental_pin").get(String::class).orEmpty()
        set(value) = preferences.get("parental_pin").set(value)

    /** The folder recordings are saved to (the recorder's setting); blank for the app's own folder. */
    var recordingPath: String
        get() = preferences.get("recording_directory").get(String::class).orEmpty()
        set(value) = preferences.get("recording_directory").set(value)

    fun storagePath() = recordingPath

    /** The ids of the categories of [type] (0 live, 1 movies) that the PIN locks. */
    fun lockedCategories(type: Int): Set<Int> = preferences.get("locked_categories_$type").get(Array<Int>::class)?.toSet().orEmpty()

    fun setLockedCategories(type: Int, ids: Set<Int>) = preferences.get("locked_categories_$type").set(ids.toTypedArray())

    private fun player(key: String) = preferences.get(key).get(PlayerItem::class) ?: PlayerDefaults.DEFAULT_PLAYER

    data class Credentials(val username: String = "", val password: String = "")
}

class Preferences(private val prefs: SharedPreferences) {
    fun get(key: String) = Preference(prefs, key)

    /** Removes every stored value. */
    fun clear() = prefs.edit().clear().commit()
}

/** One stored value: numbers, flags and text as themselves, anything else as JSON. */
class Preference(private val prefs: SharedPreferences, private val key: String) {

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(type: KClass<T>): T? = if (!prefs.contains(key)) null else when (type) {
        Long::class -> prefs.getLong(key, 0)
        Int::class -> prefs.getInt(key, 0)
        Boolean::class -> prefs.getBoolean(key, false)
        String::class -> prefs.getString(key, null)
        else -> gson.fromJson(prefs.getString(key, null), type.java)
    } as T?

    fun set(value: Any?) = prefs.edit().apply {
        when (value) {
            null -> remove(key)
            is Long -> putLong(key, value)
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
            is String -> putString(key, value)
            else -> putString(key, gson.toJson(value))
        }
    }.apply()

    private companion object {
        val gson = Gson()
    }
}
