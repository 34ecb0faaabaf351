package androidx.leanback.widget

import android.content.Context
import android.util.AttributeSet

/** Leanback's vertical grid under the project's name, with its layout manager's focus-out settings. */
open class VerticalRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    VerticalGridView(context, attrs) {

    fun setFocusOutAllowed(throughFront: Boolean, throughEnd: Boolean) = mLayoutManager.setFocusOutAllowed(throughFront, throughEnd)

    fun setFocusOutSideAllowed(throughStart: Boolean, throughEnd: Boolean) = mLayoutManager.setFocusOutSideAllowed(throughStart, throughEnd)
}
