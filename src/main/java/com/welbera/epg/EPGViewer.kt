/*
 * Draws a paged program guide and drives its selection from the D-pad. Channel pages arrive
 * through submitData into a paging adapter, and each row rebuilds its program cells every time it
 * is bound. The time header and the rows share one horizontal scroller, so they move together. The
 * selected row and program index are kept here, and select is the single path that changes them,
 * redraws the old and new rows and reports the result to the listener. Keys reach dispatchKeyEvent
 * because the view takes focus itself and blocks its children.
 */
package com.welbera.epg

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.paging.PagingData
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.phtvqd.qd.R
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.Program
import datetime.formatTime

/**
 * The program guide: one row per channel, its programs laid out over a time axis that starts at the
 * current half hour (a minute is [minuteWidth] pixels). The D-pad moves the selection, center clicks
 * the selected program and a long press of it opens its menu.
 */
class EPGViewer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** What the guide reports; positions are the channel's row and the program's index in it. */
    interface ClickListener {
        /**
         * Called when the channel name cell of a row is clicked; channelPos is the adapter
         * position at bind time.
         */
        fun onChannelClicked(channelPos: Int, channel: ChannelResult?)
        /**
         * Fired by a touch click on a program cell, or when center or Enter is released without a
         * long press.
         */
        fun onEventClicked(channelPos: Int, programPos: Int, channel: ChannelResult?, program: Program?)
        /**
         * Fired after each change made through select with notify set, and after each pages update
         * while the list is not empty; program is null when the channel has none.
         */
        fun onEventSelected(channel: ChannelResult?, selectedProgram: Program?)
        /**
         * Fired once per held press of center or Enter, or by a long touch click on a program
         * cell.
         */
        fun onEventLongPressed(channelPos: Int, programPos: Int, channel: ChannelResult?, program: Program?)
    }

    /**
     * Computed once, so the header does not move while the view lives: the current time with its
     * remainder modulo half an hour dropped, e.g. 1,000,000,000 ms becomes 999,000,000, a multiple
     * of 1,800,000.
     */
    private val axisStart = System.currentTimeMillis().let { it - it % HALF_HOUR }
    /**
     * Six density pixels per minute, so each 30-minute header slot is 180 dp wide and the twelve
     * slots cover six hours.
     */
    private val minuteWidth = dp(6)
    private val channelWidth = dp(160)
    /**
     * Zero keeps the platform's default text size in new cells.
     */
    private var textSize = 0f
    private var listener: ClickListener? = null
    private var selectedChannel = 0
    private var selectedProgram = 0
    /**
     * Set when a long press is reported, so the release that follows is not also reported as a
     * click.
     */
    private var longPressed = false
    private val adapter = RowAdapter()
    /**
     * Not focusable, so focus stays on the guide itself and key handling stays in
     * dispatchKeyEvent.
     */
    private val rows = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = this@EPGViewer.adapter
        isFocusable = false
    }
    private val scroller = HorizontalScrollView(context)

    init {
        isFocusable = true
        // Children never take focus, so D-pad keys come to dispatchKeyEvent here.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        val axis = LinearLayout(context).apply {
            // A blank cell as wide as the channel column, so the first time label lines up with
            // the first program column.
            addView(cell("", channelWidth))
            for (slot in 0 until 12) addView(cell((axisStart + slot * HALF_HOUR).formatTime("HH:mm"), 30 * minuteWidth))
        }
        // Header and rows sit in one vertical layout inside the horizontal scroller, so scrolling
        // to a program moves both.
        scroller.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(axis, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(rows, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(scroller, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Reports the current selection after each pages update, so the listener learns the first
        // row's selection once data loads.
        adapter.addOnPagesUpdatedListener { if (adapter.itemCount > 0) notifySelection() }
    }

    fun setMainBackground(@DrawableRes resId: Int) = setBackgroundResource(resId)

    fun setEventLayoutTextSize(size: Float) {
        textSize = size
        // Rebinds every row so program cells are rebuilt with the new size; cell reads textSize
        // only when it creates a view.
        adapter.notifyDataSetChanged()
    }

    fun setEPGClickListener(listener: ClickListener) {
        this.listener = listener
    }

    /**
     * Must be called from a coroutine; the adapter compares old and new rows with Diff.
     */
    suspend fun submitData(data: PagingData<ChannelResult>) = adapter.submitData(data)

    fun scrollToPosition(channelPos: Int, programPos: Int) = select(channelPos, programPos)

    fun selectChannel(position: Int) = select(position, 0)

    /** Moves the selection one channel down; [notify] tells the listener of the new selection. */
    fun selectNextChannel(notify: Boolean) = select(selectedChannel + 1, selectedProgram, notify)

    fun selectPreviousChannel(notify: Boolean) = select(selectedChannel - 1, selectedProgram, notify)

    private fun select(channelPos: Int, programPos: Int, notify: Boolean = true) {
        // An out-of-range row leaves the selection and the listener untouched, which is how moving
        // past the last row does nothing.
        if (adapter.itemCount == 0 || channelPos !in 0 until adapter.itemCount) return
        val old = selectedChannel
        selectedChannel = channelPos
        // Clamps the program index into the row, e.g. 5 becomes 2 for a row of three programs and
        // 0 for an empty row.
        selectedProgram = programPos.coerceIn(0, (programs(channelPos).size - 1).coerceAtLeast(0))
        // Both the old and the new row are rebound so the highlight moves; binding the selected
        // cell also scrolls it horizontally into view.
        adapter.notifyItemChanged(old)
        adapter.notifyItemChanged(channelPos)
        rows.scrollToPosition(channelPos)
        if (notify) notifySelection()
    }

    /**
     * Null for a row not yet loaded, a placeholder or a position outside the snapshot.
     */
    private fun channelAt(position: Int) = adapter.snapshot().getOrNull(position)

    private fun programs(channelPos: Int) = channelAt(channelPos)?.programs.orEmpty()

    private fun notifySelection() {
        val channel = channelAt(selectedChannel)
        listener?.onEventSelected(channel, programs(selectedChannel).getOrNull(selectedProgram))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val channel = channelAt(selectedChannel)
        val program = programs(selectedChannel).getOrNull(selectedProgram)
        val down = event.action == KeyEvent.ACTION_DOWN
        when (event.keyCode) {
            // At the top row, or on key release, the event is not consumed here but goes to the
            // default dispatch.
            KeyEvent.KEYCODE_DPAD_UP -> if (down && selectedChannel > 0) selectPreviousChannel(true) else return super.dispatchKeyEvent(event)
            // Down and right are always consumed; past the last row select keeps the current one,
            // and past the last program the index is clamped.
            KeyEvent.KEYCODE_DPAD_DOWN -> if (down) selectNextChannel(true)
            KeyEvent.KEYCODE_DPAD_LEFT -> if (down && selectedProgram > 0) select(selectedChannel, selectedProgram - 1) else return super.dispatchKeyEvent(event)
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (down) select(selectedChannel, selectedProgram + 1)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> when {
                // isLongPress is set on the repeated down events of a held key; the flag makes
                // this fire once per press.
                down && event.isLongPress && !longPressed -> {
                    longPressed = true
                    listener?.onEventLongPressed(selectedChannel, selectedProgram, channel, program)
                }
                event.action == KeyEvent.ACTION_UP && !longPressed -> listener?.onEventClicked(selectedChannel, selectedProgram, channel, program)
                // The release after a long press only clears the flag, so no click follows it.
                event.action == KeyEvent.ACTION_UP -> longPressed = false
            }
            else -> return super.dispatchKeyEvent(event)
        }
        return true
    }

    private fun cell(text: String?, width: Int) = TextView(context).apply {
        this.text = text
        maxLines = 2
        setTextColor(ContextCompat.getColor(context, R.color.text))
        // Applied only when a size was set through setEventLayoutTextSize.
        if (textSize > 0) setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        setPadding(dp(4), dp(4), dp(4), dp(4))
        layoutParams = LinearLayout.LayoutParams(width, dp(56))
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private inner class RowAdapter : PagingDataAdapter<ChannelResult, RecyclerView.ViewHolder>(Diff) {
        // Each row is a bare horizontal LinearLayout; its cells are made on bind.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LinearLayout(parent.context)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = holder.itemView as LinearLayout
            val channel = getItem(position)
            // Rows are recycled, so the previous channel's cells are removed before this channel's
            // are added.
            row.removeAllViews()
            row.addView(cell(channel?.name, channelWidth).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.surface))
                setOnClickListener { listener?.onChannelClicked(position, channel) }
            })
            var time = axisStart
            channel?.programs.orEmpty().forEachIndexed { index, program ->
                val start = maxOf(program.start, time)
                // A one-pixel-high spacer fills an idle gap, e.g. 15 minutes at 6 dp per minute is
                // 90 dp.
                if (start > time) row.addView(View(context), ((start - time) / MINUTE * minuteWidth).toInt(), 1)
                // Whole minutes, at least one, times minuteWidth; with the header at 10:30 a 10:00
                // to 11:00 program is cut to 30 minutes, 180 dp.
                val width = ((program.end - start).coerceAtLeast(MINUTE) / MINUTE * minuteWidth).toInt()
                row.addView(cell(program.title, width).apply {
                    val selected = position == selectedChannel && index == selectedProgram
                    setBackgroundColor(ContextCompat.getColor(context, if (selected) R.color.focused else R.color.background))
                    // After layout, scrolls so the selected program sits one channel-column width
                    // from the scroller's left edge.
                    if (selected) post { scroller.smoothScrollTo(left - channelWidth, 0) }
                    // position and index are those at bind time.
                    setOnClickListener { listener?.onEventClicked(position, index, channel, program) }
                    setOnLongClickListener { listener?.onEventLongPressed(position, index, channel, program); true }
                })
                // Advances the cursor by the drawn length, so cells never overlap.
                time = start + (program.end - start).coerceAtLeast(MINUTE)
            }
        }
    }

    private object Diff : DiffUtil.ItemCallback<ChannelResult>() {
        /**
         * A row is the same channel when the stream id matches; only favourite state and programs
         * count as changed content, so a changed name alone does not rebind the row.
         */
        override fun areItemsTheSame(oldItem: ChannelResult, newItem: ChannelResult) = oldItem.streamId == newItem.streamId
        override fun areContentsTheSame(oldItem: ChannelResult, newItem: ChannelResult) =
            oldItem.isFavourite == newItem.isFavourite && oldItem.programs == newItem.programs
    }

    private companion object {
        /**
         * Milliseconds.
         */
        const val MINUTE = 60_000L
        const val HALF_HOUR = 30 * MINUTE
    }
}
