/*
 * Provides the base for screens that pair a list with a details panel, together with an extension
 * that fills the panel. A presenter exposes details requests as LiveData. Once the view exists,
 * the fragment observes them, and for each request it launches a coroutine. That coroutine either
 * looks up the movie or series through the view model or takes the app straight from the request,
 * then writes the logo, name and plot to the panel. The click handlers open the movie or series
 * menus, launch an installed app, or apply a theme's colour to the activity.
 */
package fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.details.BaseDetailsFragment
import app.details.MediaViewModel
import androidx.fragment.app.Fragment
import app.providers.ViewModelFactory
import base.BaseActivity
import com.phtvqd.qd.R
import com.welbera.androidiptv.views.DetailsView
import com.welbera.dataprovider.models.App
import com.welbera.dataprovider.models.MovieResult
import com.welbera.dataprovider.models.SeriesResult
import kotlinx.coroutines.launch
import results.ThemeResult
import viewmodels.BaseViewModel
import viewmodels.BaseViewModel.DetailsRequest

/** What a list-with-details screen's details panel shows. */
interface BasePresenter {
    /**
     * Each value posted here is drawn in the panel of every BaseFragment observing it.
     */
    val detailsRequest: LiveData<DetailsRequest>
}

/** A list beside a details panel; the panel shows what the presenter is asked for. */
abstract class BaseFragment(factory: ViewModelFactory) : BaseDetailsFragment(factory) {
    abstract val viewModel: BaseViewModel
    abstract val presenter: BasePresenter
    /**
     * Set in onViewCreated; reading it earlier throws.
     */
    lateinit var recyclerView: RecyclerView
    private lateinit var details: DetailsView

    /** True when the view is made again for a screen that has loaded already. */
    var restored = false

    override fun getDetailViewModel() = viewModel

    override fun getDetailsView() = details

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both views are looked up before super.onViewCreated, so the panel is reachable through
        // getDetailsView() during that call.
        recyclerView = view.findViewById(R.id.recycler_view)!!
        details = view.findViewById(R.id.details_view)!!
        super.onViewCreated(view, savedInstanceState)
        // Tied to the view's lifecycle, so a destroyed view stops receiving requests and a
        // recreated view registers again.
        presenter.detailsRequest.observe(viewLifecycleOwner) { request -> showDetails(request) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Set after the first view is torn down and never reset, so every later view of this
        // fragment instance sees true.
        restored = true
    }

    private fun showDetails(request: DetailsRequest) = details.show(request, viewModel, this)
    fun onMovieClick(movie: MovieResult, showMenu: Boolean) = showMovieMenu(movie, showMenu)

    fun onSeriesClick(series: SeriesResult, showMenu: Boolean) = showSeriesMenu(series, showMenu)

    /** Opens an app the panel recommends; says so when it is not installed. */
    fun onAppClick(app: App) {
        // getLaunchIntentForPackage returns null for a package that is not installed or has no
        // launchable activity.
        val intent: Intent? = requireContext().packageManager.getLaunchIntentForPackage(app.packageName)
        if (intent == null) Toast.makeText(requireContext(), "App not installed", Toast.LENGTH_SHORT).show()
        else startActivity(intent)
    }

    /**
     * Throws ClassCastException if the host activity is not a BaseActivity.
     */
    fun playTheme(theme: ThemeResult) = (requireActivity() as BaseActivity).applyTheme(theme.theme.color, null)
}

/** Fills the details panel with the movie, series or app asked for. */
fun DetailsView.show(request: DetailsRequest, viewModel: MediaViewModel, owner: Fragment) = owner.lifecycleScope.launch {
    // Runs in the owner fragment's lifecycle scope rather than its view's, so the lookup is
    // cancelled only when the fragment itself is destroyed.
    val details = this@show
    // Type 1 carries a movie id and type 2 a series id, each looked up through the view model,
    // while type 4 carries the App itself. Any other type changes nothing. A lookup that returns
    // null also leaves the panel showing the previous item.
    when (request.type) {
        1 -> viewModel.findMovie(request.data as Int)?.let {
            details.setLogo(it.streamIcon)
            details.setLine1(it.name)
            details.setLine3(it.plot)
        }
        2 -> viewModel.findSeries(request.data as Int)?.let {
            details.setLogo(it.cover)
            details.setLine1(it.name)
            details.setLine3(it.plot)
        }
        4 -> (request.data as App).let {
            details.setLogo(it.image)
            details.setLine1(it.name)
        }
    }
}
