package com.welbera.androidiptv.main.home

import adapters.ChannelAdapter
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.History
import com.welbera.dataprovider.models.MovieResult
import com.welbera.dataprovider.models.SectionItem
import com.welbera.dataprovider.models.SeriesResult
import com.phtvqd.qd.R
import common.Backdrop
import common.collectWithLifecycle
import app.storage.openExternalPlayer
import app.providers.ViewModelFactory
import dialogs.NotificationDialog
import fragments.BaseFragment
import fragments.BasePresenter
import home.HomeViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.withContext
import models.NotificationData
import app.main.ScreenMode
import results.ThemeResult
import viewmodels.BaseViewModel.DetailsRequest

class HomeFragment(
    factory: ViewModelFactory
) : BaseFragment(factory) {

    private val adapter by lazy {
        ChannelAdapter()
    }

    override val viewModel: HomeViewModel by viewModels { factory }

    /**
     * Runs when an item is selected. Movies post DetailsRequest type 1 and series post type 2, by
     * content id.
     */
    private val sectionClickListener: (Int, Any) -> Unit = { _, item ->
        when (item) {
            is SectionItem -> {
                // Old details and the previous selection are cleared first, so lines from the last
                // item do not stay under the new one.
                detailsView.clear()
                viewModel.selectedItem = null
                mainViewModel.backdrop.value =
                    Backdrop(item.image, if (item.type != "live") item.background else null)
                when (item.type) {
                    "series" -> {
                        viewModel.detailsRequest.postValue(DetailsRequest(type = 2, data = item.id))
                    }
                    "app" -> {
                        viewModel.loadApps(item)
                    }
                    "live", "notification" -> {
                        detailsView.apply {
                            setLine1(item.title)
                            setLine2(null)
                            setLine3(item.description)
                        }
                    }
                    "movie" -> {
                        viewModel.detailsRequest.postValue(DetailsRequest(type = 1, data = item.id))
                    }
                    "theme" -> {
                        viewModel.loadThemes(item)
                    }
                }
            }
            is MovieResult -> {
                viewModel.detailsRequest.postValue(DetailsRequest(type = 1, data = item.streamId))
            }
            is SeriesResult -> {
                viewModel.detailsRequest.postValue(DetailsRequest(type = 2, data = item.seriesId))
            }
            is ChannelResult -> {
                detailsView.apply {
                    setLine1(item.name)
                    setLine2(null)
                    setLine3(null)
                }
            }
            is History -> {
                // History entries of any type other than movie or series are ignored.
                when (item.type) {
                    "movie" -> viewModel.detailsRequest.postValue(DetailsRequest(type = 1, data = item.contentId))
                    "series" -> viewModel.detailsRequest.postValue(DetailsRequest(type = 2,
                        data = item.contentId
                    ))
                    else -> {}
                }
            }
        }
    }

    /**
     * Runs when an item is clicked: it loads or plays content instead of only showing details.
     */
    private val itemClickListener: (Int, Any) -> Unit = { _, item ->
        when (item) {
            is SectionItem -> {
                when (item.type) {
                    "series" -> {
                        viewModel.loadSeries(item.id)
                    }
                    "app" -> {
                        viewModel.apps[item.id]
                            ?.also { onAppClick(it) }
                            ?: viewModel.loadApps(item)
                    }
                    "live" -> {
                        viewModel.loadLive(item.id)
                    }
                    "movie" -> {
                        viewModel.loadMovie(item.id)
                    }
                    "theme" -> {
                        viewModel.themes[item.id]
                            ?.also { playTheme(ThemeResult(it)) }
                            ?: viewModel.loadThemes(item)
                    }
                    "notification" -> {
                        NotificationDialog().apply {
                            manager = this@HomeFragment.childFragmentManager
                            // The notification item's title and description fill the dialog, with
                            // an empty first field.
                            data = NotificationData("", item.title, item.description)
                            show(manager ?: throw IllegalStateException("No FragmentManager Provided"), null)
                        }
                    }
                }
            }
            is MovieResult -> {
                onMovieClick(item, false)
            }
            is SeriesResult -> {
                onSeriesClick(item, false)
            }
            is ChannelResult -> {
                playChannel(item)
            }
            is History -> {
                // This when has no else branch, so clicks on other history types do nothing.
                when (item.type) {
                    "movie" -> viewModel.loadMovie(item.contentId)
                    "series" -> viewModel.loadSeries(item.contentId)
                }
            }
        }
    }

    /**
     * A first click on a channel starts playback and remembers it; a click on the channel that is
     * already selected (same streamId) switches to fullscreen or hands the stream to an external
     * player.
     */
    private fun playChannel(channel: Channel) {
        val selectedChannel = viewModel.selectedChannel
        if (selectedChannel != null && selectedChannel.streamId == channel.streamId) {
            // An empty packageName means no external player is set, so playback just goes
            // fullscreen.
            if (mainViewModel.tvPlayerItem.packageName == "") {
                mainViewModel.setScreenMode(ScreenMode.FULLSCREEN)
            } else {
                viewModel.selectedChannel?.let { current ->
                    val url = current.getStreamUrl(mainViewModel.user!!, mainViewModel.server!!, "ts")
                    if (url != null) {
                        requireContext().openExternalPlayer(url, mainViewModel.tvPlayerItem.packageName)
                    }
                }
            }
        } else {
            mainViewModel.playMedia(channel)
            viewModel.selectedChannel = channel
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter.sectionListener = sectionClickListener
        adapter.itemListener = itemClickListener

        recyclerView.adapter = adapter

        viewModel.sections.observe(viewLifecycleOwner) { sections ->
            val sectionItem = sections.map {

                // A section height of -1 maps to the larger _130sdp offset, and any other value
                // maps to _100sdp. copy replaces the stored value with pixels.
                val height = when (it.height) {
                    -1 ->
                        resources.getDimensionPixelOffset(R.dimen._130sdp)
                    else ->
                        resources.getDimensionPixelOffset(R.dimen._100sdp)
                }

                it.copy(height = height)
            }
            adapter.submitList(sectionItem)
        }

        // transformLatest drops null infos, and a newer value cancels an older one still being
        // handled; the view updates run on Main.
        viewModel.programInfo
            .transformLatest { info -> if (info != null) emit(info) }
            .collectWithLifecycle(lifecycleScope, viewLifecycleOwner) { info ->
                withContext(Dispatchers.Main) {
                    detailsView.setLine2(info.first)
                    detailsView.setLine3(info.second)
                }
            }

        viewModel.movieEvent.observe(viewLifecycleOwner) { event ->
            if (event != null) onMovieClick(event, false)
        }

        viewModel.seriesEvent.observe(viewLifecycleOwner) { event ->
            if (event != null) onSeriesClick(event, false)
        }

        viewModel.channelEvent.observe(viewLifecycleOwner) { event ->
            if (event != null) playChannel(event)
        }

        // App events clear the selection, post DetailsRequest type 4 with the app itself as data,
        // and set a backdrop with no background.
        viewModel.appEvent.observe(viewLifecycleOwner) { event ->
            if (event != null) {
                viewModel.selectedItem = null
                viewModel.detailsRequest.postValue(DetailsRequest(type = 4, data = event))
                mainViewModel.backdrop.value = Backdrop(event.image, null)
            }
        }

        // loadInitial runs only when the fragment was not restored, so data held from before is
        // not loaded again.
        if (!restored) viewModel.loadInitial()
    }

    /**
     * The view model also acts as the presenter that BaseFragment uses.
     */
    override val presenter: BasePresenter
        get() = viewModel
}
