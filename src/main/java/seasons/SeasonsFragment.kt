/*
 * Lists a series' season numbers and passes the chosen season to a view model shared through the
 * activity, so another pane observing it can show that season's episodes. Loading starts only on a
 * fresh creation. After recreation, the activity-scoped view model still holds the loaded data.
 */
package seasons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import app.main.SelectorViewHolder
import app.providers.ViewModelFactory
import com.phtvqd.qd.R

/** The seasons of the series in the "series" argument; choosing one shows its episodes beside. */
class SeasonsFragment(factory: ViewModelFactory) : Fragment(R.layout.fragment_seasons) {
    private val viewModel by activityViewModels<SeasonsViewModel> { factory }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) viewModel.load(requireArguments().getInt("series"))
        val list = view.findViewById<RecyclerView>(R.id.season_list)!!
        // Each emission replaces the whole adapter rather than updating the existing one.
        viewModel.seasons.observe(viewLifecycleOwner) { seasons -> list.adapter = SeasonAdapter(seasons) }
    }

    private inner class SeasonAdapter(private val seasons: List<Int>) : RecyclerView.Adapter<SeasonHolder>() {
        override fun getItemCount() = seasons.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            SeasonHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_season, parent, false))

        override fun onBindViewHolder(holder: SeasonHolder, position: Int) {
            (holder.itemView as TextView).text = getString(R.string.season, seasons[position])
            holder.itemView.setOnClickListener { viewModel.selectSeason(seasons[position]) }
            // Focus selects as well, so moving focus across the seasons switches the episodes
            // without a click.
            holder.itemView.setOnFocusChangeListener { _, focused -> if (focused) viewModel.selectSeason(seasons[position]) }
        }
    }

    private class SeasonHolder(view: View) : SelectorViewHolder(view)
}
