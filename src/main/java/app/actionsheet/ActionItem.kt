package app.actionsheet

import com.welbera.dataprovider.models.Menu

/** A menu sheet entry that runs its action when chosen. */
class ActionItem(id: Int, title: String, val action: () -> Unit) : Menu(id, title)
