@file:JvmName("Extensions")

package common

import android.widget.TextView

fun applyText(view: TextView, text: String) {
    view.text = text
}

/** Scrolls a line too long for its view. */
fun startMarquee(view: TextView) {
    view.isSelected = true
}
