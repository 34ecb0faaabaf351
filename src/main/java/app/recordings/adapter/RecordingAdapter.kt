/*
 * Binds each recording's title and status to a row and routes its play, menu and focus events to
 * three callbacks the screen assigns.
 */
package app.recordings.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.main.SelectorViewHolder
import com.welbera.androidiptv.databinding.ItemRecordingBinding
import com.welbera.recording.db.Recording
import diff.ItemDiffCallback

/** The recordings: focusing one shows its status, its buttons play it or open its actions. */
class RecordingAdapter : ListAdapter<Recording, RecordingAdapter.RecordingHolder>(ItemDiffCallback()) {
    /**
     * These start as no-ops, so events before the screen assigns them do nothing. They are read
     * when an event fires, so a later assignment also applies to rows already bound.
     */
    var onPlayClick: (Recording) -> Unit = {}
    var onMenuClick: (Recording) -> Unit = {}
    var onStatusUpdate: (Recording) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RecordingHolder(ItemRecordingBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: RecordingHolder, position: Int) {
        val recording = getItem(position)
        holder.binding.recordingTitle.text = recording.title
        holder.binding.recordingStatus.text = recording.status
        // Listeners are set on every bind so that a recycled row acts on its current recording,
        // not the one it showed before.
        holder.binding.playButton.setOnClickListener { onPlayClick(recording) }
        holder.binding.menuButton.setOnClickListener { onMenuClick(recording) }
        // Only gaining focus reports; losing it is ignored.
        holder.itemView.setOnFocusChangeListener { _, focused -> if (focused) onStatusUpdate(recording) }
    }

    class RecordingHolder(val binding: ItemRecordingBinding) : SelectorViewHolder(binding.root)
}
