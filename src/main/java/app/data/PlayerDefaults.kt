package app.data

import com.welbera.dataprovider.models.PlayerItem

object PlayerDefaults {
    /** The built-in player: a blank package. */
    @JvmField
    val DEFAULT_PLAYER = PlayerItem(1, "Default Player")
}
