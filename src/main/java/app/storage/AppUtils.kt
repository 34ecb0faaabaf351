@file:JvmName("AppUtils")

package app.storage

import androidx.fragment.app.Fragment
import com.welbera.androidiptv.app.IPTVApplication

/** The clock pattern of the time-format setting: 1 is 12 hours, 2 (or unset) is 24 hours. */
fun timePattern(timeFormat: Int) = if (timeFormat == 1) "hh:mm a" else "HH:mm"

fun getAppComponent(fragment: Fragment) = (fragment.requireActivity().application as IPTVApplication).appComponent
