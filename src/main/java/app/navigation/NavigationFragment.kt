/*
 * Runs a side menu whose rows come from an abstract NavigationState, and leaves focus and
 * selection handling to subclasses. It also pushes a fixed set of channel options into the
 * activity-wide view model and maps their click events to actions. The state's position is saved
 * into the fragment's arguments on pause and read back on resume, and its opened position is
 * reopened once the view exists. On TV, selection goes through a debounced actor; otherwise it
 * comes from the adapter's callbacks.
 */
package app.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.leanback.widget.VerticalRecyclerView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.data.ChannelOption
import app.logging.AppLogger
import app.main.MainViewModel
import app.main.ScreenMode
import app.providers.ViewModelFactory
import app.storage.applySpacing
import app.storage.isTv
import app.storage.launch
import chat.ChatFragment
import com.welbera.androidiptv.utils.viewBinding
import com.phtvqd.qd.R
import com.welbera.androidiptv.databinding.FragmentNavigationBinding
import com.welbera.androidiptv.main.MainFragment
import com.welbera.androidiptv.main.MainFragmentMobile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.withContext

abstract class NavigationFragment constructor(
    private val factory: ViewModelFactory,
    private val adapter: MenuAdapter
) :
    Fragment() {

    private val binding by viewBinding(FragmentNavigationBinding::bind)
    /**
     * Scoped to the activity, so this menu and its parent fragments share one MainViewModel, built
     * by factory on first access.
     */
    val viewModel by activityViewModels<MainViewModel> { factory }

    // Debounces child selection events before the selected menu is opened
    private val childActor = lifecycleScope.actor<Unit>(Dispatchers.Main, capacity = Channel.CONFLATED) {
        // The conflated channel keeps only the latest Unit, and debounce(250) emits only after 250
        // ms with no new event, so moving quickly across five rows opens only the last one.
        channel.consumeAsFlow().debounce(250).collect {
            // The position is read when the debounce fires, not when the event was sent, so the
            // row focused last wins. A view destroyed meanwhile opens nothing.
            if (view == null) return@collect
            val position = binding.content.selectedPosition
            onMenuItemSelected(position)
        }
    }

    /**
     * Called on pause, resume, list updates and selection; position and openedPosition only
     * persist if it returns the same object each time.
     */
    abstract fun getState(): NavigationState

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return FragmentNavigationBinding.inflate(inflater, container, false).root
    }

    override fun onPause() {
        // Replaces the whole arguments bundle with the current position, so any other arguments
        // the fragment had are dropped.
        arguments = bundleOf(
            "position" to getState().position
        )
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // With no arguments or no saved key the position becomes NO_POSITION, so the next list
        // update does not scroll.
        getState().position = arguments?.getInt("position", RecyclerView.NO_POSITION) ?: RecyclerView.NO_POSITION
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The parent must be a MainFragment on TV and a MainFragmentMobile otherwise, or the
        // cast throws.
        if(isTv()){
            childFragmentManager.fragmentFactory =
                (requireParentFragment() as MainFragment).fragmentFactory
        }else{
            childFragmentManager.fragmentFactory =
                (requireParentFragment() as MainFragmentMobile).fragmentFactory
        }

        // Add items
        val items = listOf(
            ChannelOption(1, R.drawable.ic_update),
            ChannelOption(5, R.drawable.ic_message),
            ChannelOption(2, R.drawable.ic_exit),
            ChannelOption(3, R.drawable.ic_multiscreen),
            ChannelOption(4, R.drawable.ic_fullscreen),
        )
        // The ids, not the list order, decide what a click does: id 5 is second in the menu but
        // opens chat.
        viewModel.setOptions(items)

        // Observe menu item clicks
        viewModel.optionsEvent.observe(viewLifecycleOwner, Observer { item ->
            when (item?.id) {
                1 -> {
                    AppLogger.log("Using Force Sync to update playlist")

                    viewModel.forceSyncPlaylist()
                    Toast.makeText(requireContext(), "Update Started", Toast.LENGTH_SHORT).show()
                }

                2 -> {
                    // The exit event is set before the back press is dispatched.
                    viewModel.exitEvent.value = Unit
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                }

                3 -> {
                    // Uses the action id that starts from the parent destination matching the
                    // platform, the same split as the fragment factory cast above.
                    if (isTv()) findNavController().navigate(
                        R.id.action_mainFragment_to_multiscreenFragment, null
                    ) else findNavController().navigate(
                        R.id.action_mainFragmentMobile_to_multiscreenFragment, null
                    )
                }

                4 -> {
                    viewModel.setScreenMode(ScreenMode.FULLSCREEN)
                }

                5 -> {
                    // Adds ChatFragment to the parent's fragment manager with no arguments and no
                    // tag.
                    parentFragmentManager.beginTransaction()
                        .add(ChatFragment::class.java, null, null)
                        .commit()
                }
            }
        })

        (binding.content as RecyclerView).apply {
            adapter = this@NavigationFragment.adapter
            if (this is VerticalRecyclerView) {
                applySpacing(12f, 2)
                setOnKeyInterceptListener(NavigationKeyListener(this@NavigationFragment, this, binding))
                setOnChildSelectedListener { _, _, _, _ ->
                    childActor.trySend(Unit)
                }
            } else {
                this@NavigationFragment.adapter.onItemSelected = { position, _ ->
                   onMenuItemSelected(position)
                }
            }
        }

         getState().menus.observe(viewLifecycleOwner, Observer {
             // The scroll runs in the commit callback of submitList, after the new list is
             // applied, so the restored position already exists in the adapter.
             adapter.submitList(it) {
                 val position = getState().position
                 if (position != RecyclerView.NO_POSITION) {
                     binding.content.scrollToPosition(position)
                 }
             }
         })

        // Focus is passed on at once without debouncing, unlike the selection path on TV.
        adapter.onItemFocused = { position, _ ->
            onMenuItemFocused(position)
        }
        // Reselecting the row already opened opens nothing.
        adapter.onItemSelected = { position, _ ->
            if (getState().openedPosition != position) {
                getState().openedPosition = position
                onMenuItemSelected(position)
            }
        }

        // Reopens the row that was opened before the view was recreated; NO_POSITION means nothing
        // was opened and nothing happens.
        viewLifecycleOwner.launch {
            withContext(Dispatchers.Main) {
                val position = getState().openedPosition
                if (position != RecyclerView.NO_POSITION) {
                    onMenuItemSelected(position)
                }
            }
        }
    }

    /**
     * Receives adapter positions; focus events come only from the adapter's focus callback.
     */
    abstract fun onMenuItemFocused(position: Int)
    /**
     * Can be called from the debounced actor, the adapter's selection callback or the reopen step
     * at view creation, so it must handle repeated calls for the same position.
     */
    abstract fun onMenuItemSelected(position: Int)
}
