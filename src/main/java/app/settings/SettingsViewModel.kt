package app.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.base.StateHolder
import app.storage.AppSettings
import app.storage.ObservableLiveData
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.PlayerItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The settings screen's state: the settings store, and the events that make its rows again or restart the app. */
class SettingsViewModel(@JvmField val settingsRepository: AppSettings, private val database: DPDatabase) : ViewModel(), StateHolder {
    /** Set once the app's data is cleared: the app starts again. */
    @JvmField
    val restartEvent = ObservableLiveData<Boolean>()

    /** True when the rows are to be made again. */
    @JvmField
    val reloadEvent = ObservableLiveData<Boolean>()

    fun isParentalLockActive() = settingsRepository.pin.isNotBlank()

    /** The built-in player and the external players installed on the device. */
    fun getPlayers(): List<PlayerItem> = settingsRepository.playerItems

    /** Clears the app's data (its settings, its database and its files), then asks for the restart. */
    fun clearData(context: Context) = viewModelScope.launch(Dispatchers.IO) {
        settingsRepository.preferences.clear()
        database.clearAllTables()
        listOf(context.filesDir, context.cacheDir).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
        restartEvent.postValue(true)
    }
}
