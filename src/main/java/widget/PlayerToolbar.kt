/*
 * Styles a text view as a translucent dark title bar with vertically centred text; the padding
 * values are in pixels.
 */
package widget

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/** The title bar over a player. */
class PlayerToolbar(context: Context) : AppCompatTextView(context) {
    init {
        setBackgroundColor(Color.parseColor("#99000000"))
        setPadding(24, 16, 24, 16)
        textSize = 18f
        gravity = Gravity.CENTER_VERTICAL
    }

    fun setTitle(title: String?) {
        text = title
    }
}
