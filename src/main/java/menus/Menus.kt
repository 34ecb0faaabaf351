package menus

import com.welbera.dataprovider.models.Menu

/** An action sheet entry; one with [children] opens them as a sheet of their own. */
class MenuOption @JvmOverloads constructor(
    id: Int,
    title: String,
    val children: List<Menu>? = null,
    val icon: Int? = null
) : Menu(id, title) {
    /** The call form of the sheets' Java code; [defaults] marks the arguments left at their defaults (null). */
    constructor(id: Int, title: String, children: List<Menu>?, icon: Int?, defaults: Int) : this(id, title, children, icon)
}

/** One of a sheet's choices. */
class ChoiceOption(id: Int, title: String) : Menu(id, title)
