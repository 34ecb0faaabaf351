/*
 * Runs the app against a local panel server and reports what its screen shows. start() brings the
 * panel up from its data file and points the app's base URL at it before MainActivity is built, so
 * the app's first requests already reach the panel. It then lets the app run for a set span of
 * wall-clock time, optionally fills and submits the login form, and waits again. Finally it prints
 * the visible texts and renders the window to a PNG.
 */
package testing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.welbera.androidiptv.app.IPTVApplication
import com.welbera.androidiptv.app.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import panel.PanelServer
import java.io.File

/**
 * The app's start on this machine (README): the stand-in panel up, the server setting pointed at it, MainActivity
 * launched as a TV under Robolectric, run for a while, its screen printed and written to target/screen.png.
 * -Dlogin=user:password signs in through the login screen as a person would. Not a test: it runs only when named.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val panel = PanelServer("stubs/panel.json")
        // Every data source the player opens reports 60,000 ms of duration and no preparation
        // delay, so playback prepares without real media.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val app = RuntimeEnvironment.getApplication() as IPTVApplication
        app.appComponent.settings.baseUrl = panel.url()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run(3_000)
        // The value is split at colons and its first two parts fill the fields; each ?. call
        // passes over a view the current screen lacks.
        System.getProperty("login")?.split(":")?.let { (user, password) ->
            activity.findViewById<EditText>(com.phtvqd.qd.R.id.username)?.setText(user)
            activity.findViewById<EditText>(com.phtvqd.qd.R.id.password)?.setText(password)
            activity.findViewById<View>(com.phtvqd.qd.R.id.login_button)?.performClick()
            run(10_000)
        }
        val root = activity.window.decorView
        println("---- screen ----")
        print(root)
        // Bitmap.createBitmap throws on a zero size, so a window that was never laid out still
        // gives a 1×1 image; the target folder must already exist.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- written: target/screen.png ----")
        panel.stop()
    }

    /**
     * idle() runs only the main-looper tasks already due, and the sleep gives the panel's threads
     * and the app's background work real time between rounds.
     */
    private fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun print(view: View) {
        // isShown also checks every ancestor, so hidden subtrees are skipped whole.
        if (!view.isShown) return
        if (view is TextView && (view.text.isNotBlank() || !view.hint.isNullOrBlank())) {
            // An empty field prints its hint in brackets instead, such as an empty username box.
            println(view.text.ifBlank { "[${view.hint}]" })
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
