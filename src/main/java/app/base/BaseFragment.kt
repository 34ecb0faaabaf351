/*
 * Gives list screens a shared layout holding a RecyclerView and a DetailsView, plus the
 * activity-scoped MainViewModel built with the given factory. Subclasses supply their own view
 * model and a StateHolder. recyclerView and the details view are lateinit and are found in
 * onViewCreated, so they may be used only after it has run.
 */
package app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.main.MainViewModel
import com.phtvqd.qd.R
import com.welbera.androidiptv.views.DetailsView

/** A list of rows beside a details panel (the list-with-details layout), for rows that are not content. */
abstract class BaseFragment(factory: ViewModelProvider.Factory) : Fragment() {
    lateinit var recyclerView: RecyclerView
    private lateinit var details: DetailsView
    /**
     * Scoped to the activity, so all its fragments share one instance; the factory is used only
     * when that instance is first created.
     */
    val mainViewModel: MainViewModel by activityViewModels { factory }

    fun getDescriptionView() = details

    abstract fun getSettingsState(): StateHolder

    abstract fun getViewModel(): ViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The !! makes a layout lacking these ids fail here rather than at first use.
        recyclerView = view.findViewById(R.id.recycler_view)!!
        details = view.findViewById(R.id.details_view)!!
    }
}

/** A screen's state, kept by its view model. */
interface StateHolder
