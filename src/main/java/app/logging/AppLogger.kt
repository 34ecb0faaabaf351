/*
 * Writes each log message both to Android's log under the tag "IPTV" and to Bugsnag as a
 * breadcrumb. It also passes typed breadcrumbs and error reports on to Bugsnag.
 */
package app.logging

import android.util.Log
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.OnErrorCallback

/** The app's log: Android's log and Bugsnag's breadcrumbs and error reports. */
object AppLogger {
    @JvmStatic
    fun log(message: String) {
        Log.i("IPTV", message)
        Bugsnag.leaveBreadcrumb(message)
    }

    /**
     * Returns this same object, for callers that fetch the logger through a getter.
     */
    @JvmStatic
    fun instance() = this

    fun leaveBreadcrumb(type: BreadcrumbType, message: String, metadata: Map<String, Any?>) =
        Bugsnag.leaveBreadcrumb(message, metadata, type)

    fun notifyError(error: Throwable, callback: OnErrorCallback?) = Bugsnag.notify(error, callback)
}
