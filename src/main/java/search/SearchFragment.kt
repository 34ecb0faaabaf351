/*
 * Runs a search screen that pages results for the typed query and shows details, menus or playback
 * for the chosen result. Each text change of three or more characters builds a new Pager over
 * LikeSearchQuery, exposed as LiveData on the activity-scoped SearchViewModel, and swaps the
 * fragment's observer to it. The adapter calls resultNavigator and resultClickHandler for a
 * result; these post requests to the view model, whose channel, info, movie and series LiveData
 * are observed here to play media, fill the details panel or open menus. BaseDetailsFragment
 * reaches the panel and view model through the two overrides at the end.
 */
package search

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.leanback.widget.HorizontalRecyclerView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.recyclerview.widget.RecyclerView
import com.welbera.androidiptv.databinding.FragmentSearchBinding
import app.storage.handlePermissionResult
import app.storage.openExternalPlayer
import com.welbera.androidiptv.utils.viewBinding
import com.welbera.androidiptv.views.DetailsView
import com.welbera.dataprovider.models.SearchResult
import app.providers.ViewModelFactory
import app.details.BaseDetailsFragment
import viewmodels.BaseViewModel.DetailsRequest
import app.main.ScreenMode
import fragments.show
import ui.search.SearchResultAdapter
import com.phtvqd.qd.R

class SearchFragment(
    factory: ViewModelFactory,
    private val adapter: SearchResultAdapter
) : BaseDetailsFragment(factory) {

    /**
     * Assigned in onCreateView; getDetailsView throws if asked for it before the view exists.
     */
    private lateinit var details: DetailsView
    /**
     * Activity-scoped, so the search query and result LiveData outlive this fragment's view.
     */
    private val viewModel by activityViewModels<SearchViewModel> { factory }
    private val binding by viewBinding(FragmentSearchBinding::bind)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentSearchBinding.bind(
            inflater.inflate(R.layout.fragment_search, container, false)
        )
        details = binding.details
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.apply {
            adapter.resultNavigator = resultNavigator
            adapter.resultClickHandler = resultClickHandler

            // Returns whether RECORD_AUDIO is granted right now; when it is not, asks for it with
            // request code 100 and returns false, so the search bar gets no true until a later
            // check.
            searchBar.setCheckPermissionListener {
                val hasPermission = ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED

                if (!hasPermission) {
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 100)
                }

                return@setCheckPermissionListener hasPermission
            }

            (results as RecyclerView).apply {
                this.adapter = this@SearchFragment.adapter
                // The path background goes fully opaque (255) while the result list has focus and
                // drops to 150 when it loses focus.
                onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    path.updateBackgroundAlpha(if (hasFocus) 255 else 150)
                }

                // Looping is switched off only when the list is a HorizontalRecyclerView; other
                // RecyclerViews are left as they are.
                if (this is HorizontalRecyclerView)
                    this.setLoopable(false)
            }

            searchBar.setOnTextChanged {
                // Only the newest query is observed.
                viewModel.searchQuery.removeObservers(viewLifecycleOwner)
                // "ab" gets an empty MutableLiveData that never emits, so the list stays empty;
                // "abc" gets a pager loading pages of 30 for that text.
                viewModel.searchQuery = if (it.length >= 3) {
                    Pager(PagingConfig(pageSize = 30)) {
                        LikeSearchQuery(viewModel, it)
                    }.flow.asLiveData()
                } else {
                    MutableLiveData()
                }
                // Clears the previous query's results at once, so they do not stay visible while
                // the new pager loads.
                adapter.submitData(lifecycle, PagingData.empty())
                viewModel.searchQuery.observe(viewLifecycleOwner) {
                    // Each new page set also clears the details panel, so details from the
                    // previous result set are not left showing.
                    this@SearchFragment.details.clear()
                    adapter.submitData(viewLifecycleOwner.lifecycle, it)
                }
            }
            searchBar.setFocusListener(DetailsFocusHandler(this, this@SearchFragment))
            // A non-null channel is handed to the main view model for playback; null values are
            // ignored, as are nulls on the movie and series streams.
            viewModel.channelPosition.observe(viewLifecycleOwner) { channel ->
                channel?.let { getMainViewModel().playMedia(it) }
            }
            viewModel.infoLiveData.observe(viewLifecycleOwner) { details.show(it, viewModel, this@SearchFragment) }
            viewModel.movieResults.observe(viewLifecycleOwner) { result ->
                result?.let {
                    showMovieMenu(it, false)
                }
            }
            viewModel.seriesResults.observe(viewLifecycleOwner) { result ->
                result?.let {
                    showSeriesMenu(it, false)
                }
            }
        }
    }

    /**
     * Series and movie results post a DetailsRequest with different kind values and the result id,
     * which the infoLiveData observer turns into the details panel; live results clear the panel
     * and backdrop, and any other type does nothing.
     */
    private val resultNavigator: (SearchResult) -> Unit = { result ->
        when (result.type) {
            "series" -> {
                getDetailViewModel().infoLiveData.value = DetailsRequest(2, result.id)
            }

            "movie" -> {
                getDetailViewModel().infoLiveData.value = DetailsRequest(1, result.id)
            }

            "live" -> {
                getDetailsView().clear()
                getMainViewModel().backdrop.value = null
            }
        }
    }

    /**
     * Series and movie results load their data by id; the movieResults and seriesResults observers
     * then open the matching menu.
     */
    private val resultClickHandler: (SearchResult) -> Unit = { result ->
        when (result.type) {
            "series" -> {
                getDetailViewModel().load(result.id)
            }

            "movie" -> {
                getDetailViewModel().getMovie(result.id)
            }

            "live" -> {
                val channel = getDetailViewModel().channelPosition.value
                // A live result acts only when it matches the channel already held; otherwise it
                // loads that channel, and a second click on the same result then plays it.
                if (channel != null && channel.id == result.id) {
                    // The player item's package name picks between switching the app to fullscreen
                    // and opening the stream in that package.
                    if (getMainViewModel().tvPlayerItem.packageName == "") {
                        getMainViewModel().setScreenMode(ScreenMode.FULLSCREEN)
                    } else {
                        // The !! on user and server throws if either is null; a null stream URL
                        // opens nothing.
                        getDetailViewModel().channelPosition.value?.let { channel ->
                            channel.getStreamUrl(
                                getMainViewModel().user!!,
                                getMainViewModel().server!!,
                                "ts"
                            )
                                ?.let {
                                    requireActivity().openExternalPlayer(
                                        it,
                                        getMainViewModel().tvPlayerItem.packageName
                                    )
                                }
                        }
                    }
                } else {
                    getDetailViewModel().loadChannel(result.id)
                }
            }
        }
    }

    /**
     * The requestCode argument is not checked; the fixed code 100 from the permission request
     * above is passed instead, and the callback does nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        handlePermissionResult(
            100,
            grantResults
        ) {
            //no op
        }
    }

    override fun getDetailsView(): DetailsView {
        return details
    }

    /**
     * Returns the same activity-scoped SearchViewModel, typed narrowly, so the handlers above can
     * call its search-specific loaders.
     */
    override fun getDetailViewModel(): SearchViewModel {
        return viewModel
    }
}
