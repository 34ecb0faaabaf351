/*
 * Building blocks for menu-list screens. A state holder keeps the menus LiveData and two
 * remembered positions. A ListAdapter binds each Menu to a text row and reports clicks and focus
 * gains with the row's current adapter position. A key interceptor for the grid sets the main view
 * model's sidebarExpanded flag to true and always lets the key go on to the grid.
 */
package app.navigation

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.BaseGridView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.main.SelectorViewHolder
import com.phtvqd.qd.R
import com.welbera.androidiptv.databinding.FragmentNavigationBinding
import com.welbera.dataprovider.models.Menu
import diff.ItemDiffCallback

/** A menu list's state: its menus, the row to scroll back to and the row last opened. */
class NavigationState(val menus: LiveData<List<Menu>> = MutableLiveData()) {
    /**
     * Both start at NO_POSITION, meaning no row has been chosen yet.
     */
    var position = RecyclerView.NO_POSITION
    var openedPosition = RecyclerView.NO_POSITION
}

/** A menu list's rows; focus and clicks are reported with the row's position. */
class MenuAdapter : ListAdapter<Menu, MenuAdapter.MenuHolder>(ItemDiffCallback()) {
    var onItemSelected: ((Int, Menu) -> Unit)? = null
    var onItemFocused: ((Int, Menu) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MenuHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_menu, parent, false) as TextView)

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val menu = getItem(position)
        holder.text.text = menu.title
        // The position is read when the event fires, so it follows later list changes; a listener
        // that is unset at that moment is skipped.
        holder.text.setOnClickListener { onItemSelected?.invoke(holder.bindingAdapterPosition, menu) }
        holder.text.setOnFocusChangeListener { _, focused -> if (focused) onItemFocused?.invoke(holder.bindingAdapterPosition, menu) }
    }

    class MenuHolder(val text: TextView) : SelectorViewHolder(text)
}

/** D-pad LEFT on the menu list opens the main screen's sidebar. */
class NavigationKeyListener(
    private val fragment: NavigationFragment,
    private val grid: BaseGridView,
    private val binding: FragmentNavigationBinding
) : BaseGridView.OnKeyInterceptListener {
    override fun onInterceptKeyEvent(event: KeyEvent): Boolean {
        // Acts only on the press of LEFT, not its release, and only while the grid holds focus.
        if (event.keyCode != KeyEvent.KEYCODE_DPAD_LEFT || event.action != KeyEvent.ACTION_DOWN || !grid.hasFocus()) return false
        fragment.viewModel.sidebarExpanded.value = true
        // Returning false lets the grid still handle the key as it normally would.
        return false
    }
}
