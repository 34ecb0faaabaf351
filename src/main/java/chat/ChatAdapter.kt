/*
 * A recycler adapter for chat messages. Each row shows the sender and the text, and a click passes
 * that row's message to onMessageClick. DiffUtil matches rows by message id and rebinds those
 * whose content changed.
 */
package chat

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import app.main.SelectorViewHolder
import com.welbera.androidiptv.databinding.ItemMessageBinding
import com.welbera.dataprovider.models.Message

class ChatAdapter : ListAdapter<Message, ChatAdapter.MessageHolder>(Diff) {
    /**
     * Read at click time, so a value assigned after binding still takes effect; the default
     * ignores clicks.
     */
    var onMessageClick: (Message) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MessageHolder(ItemMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        val message = getItem(position)
        holder.binding.sender.text = message.sender
        holder.binding.text.text = message.message
        // Set again on every bind, so a recycled row reports its current message.
        holder.itemView.setOnClickListener { onMessageClick(message) }
    }

    class MessageHolder(val binding: ItemMessageBinding) : SelectorViewHolder(binding.root)

    private object Diff : DiffUtil.ItemCallback<Message>() {
        /**
         * The same id means the same row even if its text changed; areContentsTheSame then decides
         * whether the row is rebound.
         */
        override fun areItemsTheSame(oldItem: Message, newItem: Message) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Message, newItem: Message) = oldItem == newItem
    }
}
