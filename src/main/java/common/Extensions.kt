/*
 * Small helpers for views, fragments and flows, plus an image transform that cuts a bitmap by a
 * mask; the file annotation gives Java callers the class name Extensions.
 */
@file:JvmName("Extensions")

package common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.storage.getAppComponent
import coil.size.Size
import coil.transform.Transformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

fun applyText(view: TextView, text: String) {
    view.text = text
}

/** Scrolls a line too long for its view. */
fun startMarquee(view: TextView) {
    // A TextView's marquee scrolls only while the view is selected or focused, so selecting it
    // avoids needing focus.
    view.isSelected = true
}

fun Fragment.appComponent() = getAppComponent(this)

/** Whether this view is [parent] or inside it. */
fun View?.isDescendantOf(parent: View): Boolean {
    // Walks up the parent chain comparing by identity; a null receiver, or reaching a parent that
    // is not a View, gives false.
    var view: View? = this
    while (view != null) {
        if (view === parent) return true
        view = view.parent as? View
    }
    return false
}

/** Collects while [owner] is started. */
fun <T> Flow<T>.collectWithLifecycle(scope: CoroutineScope, owner: LifecycleOwner, action: suspend (T) -> Unit) {
    // repeatOnLifecycle cancels the collection when the owner drops below STARTED and starts a new
    // one when it is started again.
    scope.launch { owner.repeatOnLifecycle(Lifecycle.State.STARTED) { collect { action(it) } } }
}

/** Darkens an image through the alpha of a mask from the assets, where [apply] is set. */
class MaskTransformation(private val context: Context, private val asset: String, private val apply: Boolean) : Transformation {
    /**
     * Includes both arguments, so the image cache keeps masked and unmasked results apart.
     */
    override val cacheKey = "mask($asset,$apply)"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        if (!apply) return input
        val mask = context.assets.open(asset).use { BitmapFactory.decodeStream(it) } ?: return input
        // Works on a mutable copy, so the input bitmap is left unchanged.
        val output = input.copy(Bitmap.Config.ARGB_8888, true)
        // DST_IN keeps each image pixel scaled by the mask's alpha at that point; the mask is
        // stretched to the image size.
        Canvas(output).drawBitmap(mask, null, Rect(0, 0, output.width, output.height),
            Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) })
        return output
    }
}
