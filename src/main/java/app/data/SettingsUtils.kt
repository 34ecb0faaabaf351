package app.data

import app.storage.Preference
import datetime.formatTime

/** The settings screen's helpers for its values. */
object SettingsUtils {
    @JvmStatic
    fun formatDate(time: Long, pattern: String) = time.formatTime(pattern)

    /** Stores [value]; null removes it. */
    @JvmStatic
    fun setValue(preference: Preference, value: Any?) = preference.set(value)
}
