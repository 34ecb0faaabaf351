/*
 * Lists the database's live channels as a navigation menu. Selecting one switches playback to that
 * channel within its category. The menu and the selection handler index the same ordered channel
 * list.
 */
package channels

import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import app.navigation.MenuAdapter
import app.navigation.NavigationFragment
import app.navigation.NavigationState
import app.providers.ViewModelFactory
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.Menu

/** The live channels of the database; choosing one plays it, with its category as the playlist. */
class ChannelsFragment(factory: ViewModelFactory, adapter: MenuAdapter) : NavigationFragment(factory, adapter) {
    private val channels by viewModels<ChannelsViewModel> { factory }

    override fun getState() = channels.state

    override fun onMenuItemFocused(position: Int) = Unit

    override fun onMenuItemSelected(position: Int) {
        // Menu rows follow the list's order, so the position indexes it directly. A list that has
        // not loaded yet, or a stale position, does nothing.
        val channel = channels.list.value?.getOrNull(position) ?: return
        viewModel.switchPlaylist(channel.streamId, channel.categoryId)
    }
}

class ChannelsViewModel(database: DPDatabase) : ViewModel() {
    val list = database.channelDao().observeAll()
    /**
     * Each label is the number, two spaces, then the name: channel 7 named News shows as "7
     * News". The stream id is the item id.
     */
    val state = NavigationState(list.map { channels -> channels.map { Menu(it.streamId, "${it.number}  ${it.name}") } })
}

