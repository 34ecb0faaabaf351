/*
 * Flattens settings categories and per-category item lists into one list of rows: a bold,
 * unfocusable header per category, followed by its items. submitList sets the categories and
 * setSection fills one category's rows, in either order. Each of those calls rebuilds the flat
 * list and redraws every row. Both row kinds share one holder type, so each bind resets what the
 * other kind may have set.
 */
package app.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.models.SettingsCategory
import app.models.SettingsItem
import com.phtvqd.qd.R

/** The settings rows under their sections' titles; a focused row goes to [itemBinder], a clicked one to [itemClickHandler]. */
class SettingsAdapter : RecyclerView.Adapter<SettingsAdapter.RowHolder>() {
    @JvmField
    var itemBinder: ((Int, SettingsItem) -> Unit)? = null

    @JvmField
    var itemClickHandler: ((Int, SettingsItem) -> Unit)? = null

    private var categories = emptyList<SettingsCategory>()
    /**
     * Items keyed by category id. A category with no entry shows only its header. An entry whose
     * id is not among the categories is kept but not shown.
     */
    private val sections = mutableMapOf<Int, List<SettingsItem>>()

    /** Each section's title, then its rows, in the order of the sections given. */
    private var rows = emptyList<Any>()

    fun submitList(list: List<SettingsCategory>) {
        categories = list
        update()
    }

    /** Replaces the rows of the section [categoryId]. */
    fun setSection(categoryId: Int, items: List<SettingsItem>) {
        sections[categoryId] = items
        update()
    }

    private fun update() {
        // With categories A (id 1) and B (id 2) and only section 2 set to [x, y], the rows are A,
        // B, x, y.
        rows = categories.flatMap { listOf(it) + sections[it.id].orEmpty() }
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_menu, parent, false) as TextView)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val text = holder.text
        when (val row = rows[position]) {
            is SettingsCategory -> {
                text.text = row.title
                text.setTypeface(null, Typeface.BOLD)
                // Undoes what an item bind may have left on this recycled view: its icon,
                // focusability and listeners.
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                text.isFocusable = false
                text.setOnClickListener(null)
                text.onFocusChangeListener = null
            }
            is SettingsItem -> {
                // A blank value shows the title alone; otherwise the value follows the title after
                // three spaces.
                text.text = if (row.value.isBlank()) row.title else "${row.title}   ${row.value}"
                text.setTypeface(null, Typeface.NORMAL)
                text.setCompoundDrawablesWithIntrinsicBounds(row.icon, 0, 0, 0)
                text.isFocusable = true
                // bindingAdapterPosition is read at click time, so it follows later moves of the
                // row.
                text.setOnClickListener { itemClickHandler?.invoke(holder.bindingAdapterPosition, row) }
                text.setOnFocusChangeListener { _, focused -> if (focused) itemBinder?.invoke(holder.bindingAdapterPosition, row) }
            }
        }
    }

    class RowHolder(val text: TextView) : RecyclerView.ViewHolder(text)
}
