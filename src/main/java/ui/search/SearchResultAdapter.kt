/*
 * Binds paged search results to cards, showing each name and loading each image with a
 * placeholder. Both callbacks do nothing until the owner sets them.
 */
package ui.search

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import app.main.SelectorViewHolder
import coil.load
import com.phtvqd.qd.R
import com.welbera.androidiptv.databinding.ItemCardBinding
import com.welbera.dataprovider.models.SearchResult

/** The pages of search results as cards: focusing one hands it to [resultNavigator], a click to [resultClickHandler]. */
class SearchResultAdapter : PagingDataAdapter<SearchResult, SearchResultAdapter.ResultHolder>(Diff) {
    var resultNavigator: (SearchResult) -> Unit = {}
    var resultClickHandler: (SearchResult) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ResultHolder(ItemCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ResultHolder, position: Int) {
        // A null item is a placeholder that has not loaded yet; the holder then keeps whatever it
        // last showed, listeners included.
        val result = getItem(position) ?: return
        holder.binding.cardTitle.text = result.name
        holder.binding.cardImage.load(result.image) { placeholder(R.drawable.horiontal_poster) }
        // Listeners are replaced on each bind, so a recycled holder reports its current result.
        holder.itemView.setOnFocusChangeListener { _, focused -> if (focused) resultNavigator(result) }
        holder.itemView.setOnClickListener { resultClickHandler(result) }
    }

    class ResultHolder(val binding: ItemCardBinding) : SelectorViewHolder(binding.root)

    private object Diff : DiffUtil.ItemCallback<SearchResult>() {
        /**
         * Identity compares type as well as id, so results of different types that share an id
         * stay separate items.
         */
        override fun areItemsTheSame(oldItem: SearchResult, newItem: SearchResult) = oldItem.type == newItem.type && oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: SearchResult, newItem: SearchResult) = oldItem == newItem
    }
}
