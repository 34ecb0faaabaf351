@file:JvmName("AppUtils")

package app.storage

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.welbera.dataprovider.models.Episode
import com.welbera.androidiptv.app.IPTVApplication

/** The clock pattern of the time-format setting: 1 is 12 hours, 2 (or unset) is 24 hours. */
fun timePattern(timeFormat: Int) = if (timeFormat == 1) "hh:mm a" else "HH:mm"

/** The time-format setting as the settings screen names it. */
fun timeFormatLabel(timeFormat: Int) = if (timeFormat == 1) "12 Hours" else "24 Hours"

/** The guide's text-size setting as the settings screen names it: 1 normal, 2 large, 3 extra large. */
fun fontSizeLabel(fontSize: Int) = listOf("Normal", "Large", "Extra Large").getOrElse(fontSize - 1) { "Normal" }

/** Starts the app again from its launcher screen, in a new task. */
fun restartApp(context: Context) {
    context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
        context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}

fun getAppComponent(fragment: Fragment) = (fragment.requireActivity().application as IPTVApplication).appComponent

/** Whether the app runs on a TV (the main screen's TV routes) rather than a phone. */
fun Fragment.isTv() =
    resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

/**
 * Hands a stream to an external player app, with its title and start position; says so when the player
 * is not installed.
 */
fun launchExternalPlayer(
    context: Context, launcher: ActivityResultLauncher<Intent>, url: String, packageName: String,
    activityName: String, position: Long, title: String, fromStart: Boolean
) {
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
        .putExtra("title", title).putExtra("position", if (fromStart) 0L else position)
    if (activityName.isBlank()) intent.setPackage(packageName) else intent.setClassName(packageName, activityName)
    if (intent.resolveActivity(context.packageManager) == null) {
        Toast.makeText(context, "App not installed", Toast.LENGTH_SHORT).show()
    } else {
        launcher.launch(intent)
    }
}

fun layoutInflater(parent: ViewGroup): LayoutInflater = LayoutInflater.from(parent.context)

/** The divider between an episode's position and its duration. */
fun progressDivider(episode: Episode) = "/"

fun setText(view: TextView, text: String?) {
    view.text = text
}

/** Secondary text: smaller and dimmed. */
fun styleText(view: TextView) {
    view.alpha = 0.7f
}

fun LifecycleOwner.launch(block: suspend CoroutineScope.() -> Unit) = lifecycleScope.launch(block = block)

/** Hands [url] to the player app [packageName]; says so when it is not installed. */
fun Context.openExternalPlayer(url: String, packageName: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").setPackage(packageName))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, "App not installed", Toast.LENGTH_SHORT).show()
    }
}

/** Runs [onGranted] when files may be written; from Android 11 the app's own folders need no permission. */
fun Fragment.requestStoragePermission(onGranted: () -> Unit) {
    val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ||
        ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED
    ) onGranted() else requestPermissions(arrayOf(permission), STORAGE_REQUEST)
}

fun Fragment.handlePermissionResult(requestCode: Int, grantResults: IntArray, onGranted: () -> Unit) {
    if (requestCode == STORAGE_REQUEST && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) onGranted()
}

private const val STORAGE_REQUEST = 7

/** Space between the grid's rows and between its columns, in dp. */
fun androidx.leanback.widget.VerticalRecyclerView.applySpacing(verticalDp: Float, horizontalDp: Int) {
    verticalSpacing = (verticalDp * resources.displayMetrics.density).toInt()
    horizontalSpacing = (horizontalDp * resources.displayMetrics.density).toInt()
}
