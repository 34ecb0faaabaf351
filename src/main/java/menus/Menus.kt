package menus

import com.welbera.dataprovider.models.Menu

/** An action sheet entry; one with [children] opens them as a sheet of their own. */
class MenuOption @JvmOverloads constructor(
    id: Int,
    title: String,
    val children: List<Menu>? = null,
    val icon: Int? = null
) : Menu(id, title)

/** One of a sheet's choices. */
class ChoiceOption(id: Int, title: String) : Menu(id, title)
