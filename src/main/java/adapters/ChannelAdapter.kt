/*
 * Shows the home screen as a vertical list of sections. Each section is bound to a title and to a
 * horizontal inner list of cards built from that section's items. The outer ListAdapter diffs the
 * submitted sections. Each bind creates a fresh horizontal layout manager and a new inner
 * CardAdapter over that section's items. CardAdapter is an inner class, so its cards call the
 * outer listeners and read them when an event fires. Assigning a listener after binding therefore
 * still takes effect. Each card reports its index within its own row, not the row's position.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.main.SelectorViewHolder
import coil.load
import com.welbera.androidiptv.databinding.ItemCardBinding
import com.welbera.androidiptv.databinding.ItemSectionBinding
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.History
import com.welbera.dataprovider.models.MovieResult
import com.welbera.dataprovider.models.Section
import com.welbera.dataprovider.models.SectionItem
import com.welbera.dataprovider.models.SeriesResult
import diff.ItemDiffCallback

/** The home's rows, each a titled row of cards; focus goes to [sectionListener], clicks to [itemListener]. */
class ChannelAdapter : ListAdapter<Section, ChannelAdapter.RowHolder>(ItemDiffCallback()) {
    /**
     * Called when a card gains focus, with the card's index in its row and its item. The default
     * does nothing, so cards bound before it is assigned need no null check.
     */
    var sectionListener: (Int, Any) -> Unit = { _, _ -> }
    var itemListener: (Int, Any) -> Unit = { _, _ -> }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(ItemSectionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val section = getItem(position)
        holder.binding.sectionTitle.text = section.title
        // The row's height is taken from each section rather than from the layout.
        holder.binding.sectionItems.layoutParams.height = section.height
        // A new manager and adapter are set on every bind, so a recycled row holder never keeps
        // the previous section's cards.
        holder.binding.sectionItems.layoutManager = LinearLayoutManager(holder.itemView.context, RecyclerView.HORIZONTAL, false)
        holder.binding.sectionItems.adapter = CardAdapter(section.items)
    }

    class RowHolder(val binding: ItemSectionBinding) : RecyclerView.ViewHolder(binding.root)

    private inner class CardAdapter(private val items: List<Any>) : RecyclerView.Adapter<CardHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            CardHolder(ItemCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: CardHolder, position: Int) {
            val item = items[position]
            // Each known model maps to a title and an image; for example, a SeriesResult shows its
            // name and its cover. Any other type gives null for both, so the card gets a null
            // title and a null image.
            val (title, image) = when (item) {
                is SectionItem -> item.title to item.image
                is MovieResult -> item.name to item.streamIcon
                is SeriesResult -> item.name to item.cover
                is ChannelResult -> item.name to item.logo
                is History -> item.name to item.image
                else -> null to null
            }
            holder.binding.cardTitle.text = title
            holder.binding.cardImage.load(image)
            // The listener keeps the position and item from this bind, and it ignores focus
            // losses.
            holder.itemView.setOnFocusChangeListener { _, focused -> if (focused) sectionListener(position, item) }
            holder.itemView.setOnClickListener { itemListener(position, item) }
        }
    }

    class CardHolder(val binding: ItemCardBinding) : SelectorViewHolder(binding.root)
}
