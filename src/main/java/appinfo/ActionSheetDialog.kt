package appinfo

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.welbera.dataprovider.models.Menu
import app.actionsheet.ActionItem
import menus.ChoiceOption
import menus.MenuOption

/** The app's menu sheet: a title and its entries; an entry with children opens them, any other is handed to [onMenuClick]. */
class ActionSheetDialog : DialogFragment() {
    @JvmField
    var title: String? = null

    @JvmField
    var onMenuClick: ((Menu) -> Unit)? = null

    /** After an [ActionItem]'s action has run. */
    var onItemClick: ((ActionItem) -> Unit)? = null
    var menus: List<Menu> = emptyList()

    fun setItems(items: List<Menu>) {
        menus = items
    }

    /** A sheet of choices: the chosen one is handed to [listener]. */
    @JvmField
    var listener: ((ChoiceOption) -> Unit)? = null

    fun setOptions(options: List<ChoiceOption>) {
        menus = options
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setOnMenuSelectedListener(listener: (Menu) -> Unit) {
        onMenuClick = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(title)
        .setItems(menus.map { it.title }.toTypedArray()) { _, which ->
            val menu = menus[which]
            val children = (menu as? MenuOption)?.children
            if (menu is ActionItem) menu.action().also { onItemClick?.invoke(menu) }
            else if (menu is ChoiceOption && listener != null) listener?.invoke(menu)
            else if (children == null) onMenuClick?.invoke(menu)
            else ActionSheetDialog().also {
                it.title = menu.title
                it.onMenuClick = onMenuClick
                it.menus = children
            }.show(parentFragmentManager, null)
        }
        .create()
}
