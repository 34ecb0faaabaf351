package androidx.leanback.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

/** Leanback's horizontal grid under the project's name; a loopable one goes from its last item to its first. */
open class HorizontalRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalGridView(context, attrs) {
    private var loopable = true

    fun setLoopable(loopable: Boolean) {
        this.loopable = loopable
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val last = (adapter?.itemCount ?: 0) - 1
        if (loopable && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && last > 0 && selectedPosition == last) {
            selectedPosition = 0
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
