/*
 * The base activity restores the stored colour theme as the window background when it is created,
 * and shows pushed notifications in a dialog. The settings field is assigned from outside and must
 * be set before onCreate runs, because onCreate reads it.
 */
package base

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import app.storage.AppSettings
import dialogs.NotificationDialog
import models.NotificationData

open class BaseActivity : AppCompatActivity() {
    lateinit var settings: AppSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a stored theme is applied; with none saved, the window keeps its default
        // background.
        settings.preferences.get(THEME).get(String::class)?.let { applyTheme(it, null) }
    }

    /** Applies the panel's theme (the screen's background colour) and keeps it for the next start. */
    fun applyTheme(theme: String, onApplied: (() -> Unit)?) {
        // The theme must be a colour string that Color.parseColor accepts, such as "#1A2B3C".
        settings.preferences.get(THEME).set(theme)
        window.setBackgroundDrawable(ColorDrawable(Color.parseColor(theme)))
        onApplied?.invoke()
    }

    /** Shows a pushed message in a dialog. */
    fun showReminder(activity: FragmentActivity, data: NotificationData) {
        NotificationDialog().apply {
            // The dialog uses the fragment manager of the given activity, not this activity's own.
            manager = activity.supportFragmentManager
            this.data = data
            show(manager ?: throw IllegalStateException("No FragmentManager Provided"), null)
        }
    }

    companion object {
        const val THEME = "theme"
    }
}
