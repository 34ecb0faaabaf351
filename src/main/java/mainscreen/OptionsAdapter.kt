/*
 * Lists channel options as icons and reports a tapped option to a single listener.
 */
package mainscreen

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.ListAdapter
import app.data.ChannelOption
import app.main.SelectorViewHolder
import com.phtvqd.qd.R
import diff.ItemDiffCallback

/** The sidebar's actions, one icon each. */
class OptionsAdapter : ListAdapter<ChannelOption, OptionsAdapter.OptionHolder>(ItemDiffCallback()) {
    /**
     * Defaults to a no-op, so taps before a listener is set do nothing; setting another listener
     * replaces the previous one.
     */
    private var listener: (ChannelOption) -> Unit = {}

    fun setOnOptionSelected(listener: (ChannelOption) -> Unit) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        OptionHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_option, parent, false) as ImageView)

    override fun onBindViewHolder(holder: OptionHolder, position: Int) {
        val option = getItem(position)
        holder.icon.setImageResource(option.icon)
        // The listener property is read at tap time, so a listener set after binding still
        // receives the tap.
        holder.icon.setOnClickListener { listener(option) }
    }

    class OptionHolder(val icon: ImageView) : SelectorViewHolder(icon)
}
