package navigation

import android.os.Bundle
import androidx.fragment.app.Fragment

/** Asks the main screen to show [content] and [data] (a fragment class and its arguments) side by side. */
data class NavRequest(
    val content: Pair<Class<out Fragment>?, Bundle?>,
    val data: Pair<Class<out Fragment>?, Bundle?>,
    val addToBackStack: Boolean
)
