package app.models

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** A section of the settings screen; [selected] is the row that starts in focus. */
class SettingsCategory(@JvmField val id: Int, @JvmField val title: String, @JvmField val selected: Int)

/** A settings row: its title, its id (the action it starts), its current value, a description and an icon. */
class SettingsItem(
    @JvmField val title: String,
    @JvmField val id: Int,
    @JvmField val value: String,
    @JvmField @StringRes val description: Int,
    @JvmField @DrawableRes val icon: Int
)
