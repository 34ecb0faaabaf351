/*
 * Starts MainActivity, or a bare activity holding only LoginFragment, and follows it through
 * startup, login, push messages, reminders and lifecycle changes. Navigation is checked through
 * the nav host's current destination id. Side effects are checked through component.settings, the
 * panel's pushes, Robolectric's shadows of toasts, notifications and the video view, and
 * component.mediaPlayer's config url. signOut clears the stored user before every test, so a start
 * has no user unless the test sets one, as remind() does.
 */
package com.welbera.androidiptv.app.main

import android.app.NotificationManager
import android.content.Intent
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.testing.TestNavHostController
import app.main.MainViewModel
import app.main.ScreenMode
import com.phtvqd.qd.R
import com.welbera.androidiptv.login.LoginFragment
import com.welbera.dataprovider.models.UserConfig
import dialogs.NotificationDialog
import dialogs.ReminderDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import testing.AppTest
import testing.io

@Config(qualifiers = "television")
class MainActivityTest : AppTest() {

    @Before
    fun signOut() {
        // Runs before each test; tests that need a signed-in user set it again after this.
        component.settings.user = null
    }

    /**
     * Creates, starts and resumes the activity, then waits once on a condition that is already
     * true before returning it.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { waitFor { true } }

    /**
     * Null while the nav controller has no current destination; the tests compare the result with
     * destination ids.
     */
    private fun MainActivity.destination() =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController.currentDestination?.id

    @Test
    fun startUpPlaysTheIntroThenShowsLogin() {
        // The intro address points at the panel's url, so the video view's URI can later be
        // checked by its ending.
        component.settings.setUserConfig(UserConfig(introVideoUrl = panel.url() + "/intro.mp4"))
        // The activity is started only after the new intro url can be read back from the settings.
        waitFor { component.settings.userConfig.value?.introVideoUrl != null }
        val activity = start()
        assertEquals(R.id.splashFragment, activity.destination())

        val video = activity.findViewById<VideoView>(R.id.video_view)!!
        assertTrue(shadowOf(video).videoURIString.endsWith("/intro.mp4"))
        // Completion is fired by hand through the shadow's listener with a null player; the test
        // then expects a move to the auth destination.
        shadowOf(video).onCompletionListener.onCompletion(null)
        waitFor { activity.destination() == R.id.authFragment }
    }

    @Test
    fun startUpWithoutAnIntroGoesStraightToLogin() {
        val activity = start()
        waitFor { activity.destination() == R.id.authFragment }
        assertTrue(activity.findViewById<android.view.View>(R.id.login_button)!!.isShown)
    }

    @Test
    fun leavingTheAppAndComingBackKeepsOneScreenListenerThatStillKeepsTheScreenOn() {
        // The controller is kept, not just the activity, so the test can drive pause, stop, start
        // and resume itself.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { waitFor { true } }
        // Reads a private field by reflection; the !! makes a null value fail the test at once.
        fun field(owner: Any, type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!
        // Counts the fragment lifecycle callbacks registered on the activity's FragmentManager,
        // read from its private dispatcher and that dispatcher's list.
        fun callbacks() = field(controller.get().supportFragmentManager, androidx.fragment.app.FragmentManager::class.java, "mLifecycleCallbacksDispatcher")
            .let { (field(it, it.javaClass, "mLifecycleCallbacks") as List<*>).size }
        val registered = callbacks()
        controller.pause().stop().start().resume()
        waitFor { true }
        // An equal count means the return to the foreground did not register a second listener.
        assertEquals(registered, callbacks())
        // The keep-screen-on window flag must still be set after the round trip.
        assertTrue(controller.get().window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        controller.pause().stop().destroy()
    }

    private fun loginScreen(): Pair<LoginFragment, TestNavHostController> {
        // A plain AppCompatActivity hosts LoginFragment alone, so the login can be tested apart
        // from MainActivity.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = LoginFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The fragment is paired with a TestNavHostController that starts at authFragment; the
        // tests read that controller's current destination.
        return fragment to testNavController(fragment, R.id.authFragment)
    }

    private fun LoginFragment.enter(username: String, password: String) {
        getBinding().username.setText(username)
        getBinding().password.setText(password)
        getBinding().loginButton.performClick()
    }

    @Test
    fun aGoodLoginIsStoredAndOpensTheMainScreen() {
        // Stored credentials are blanked first, so the username and password checked later can
        // only come from what enter() typed.
        component.settings.credentials = component.settings.credentials.copy(username = "", password = "")
        val (fragment, navController) = loginScreen()
        fragment.enter("demo", "demo123")
        waitFor { navController.currentDestination?.id == R.id.mainFragment }

        assertEquals("demo", component.settings.user?.username)
        assertEquals(panel.url(), component.settings.server?.url)
        assertEquals("demo123", component.settings.credentials.password)
    }

    @Test
    fun aWrongOrEmptyLoginSaysSoAndStays() {
        val (fragment, navController) = loginScreen()
        fragment.enter("demo", "")
        // An empty password is rejected without a wait, so the toast is read straight away.
        assertEquals("Please enter username and password", ShadowToast.getTextOfLatestToast())

        fragment.enter("demo", "wrong")
        // A wrong password needs the server's answer, so its toast is awaited; after it the screen
        // must still be auth and no user may be stored.
        waitFor { ShadowToast.getTextOfLatestToast() == "Invalid username or password" }
        assertEquals(R.id.authFragment, navController.currentDestination?.id)
        assertNull(component.settings.user)
    }

    @Test
    fun aPushMessageShowsItsNotification() {
        val activity = start()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Pushes to the package's own topic again on each check until the shadow notification
        // manager lists a notification.
        waitFor {
            panel.push(app.packageName, "News", "A new channel is live")
            notifications.allNotifications.isNotEmpty()
        }
        // The first notification's content text must be the pushed body, and a NotificationDialog
        // must also appear.
        assertEquals("A new channel is live", shadowOf(notifications.allNotifications[0]).contentText)
        waitFor { activity.supportFragmentManager.fragments.any { it is NotificationDialog } }
    }

    @Test
    fun pushesOnTheUsersTopicAreHeardAfterALoginAndAfterTheAppStartsAgain() {
        // Unlike start(), this keeps the controller, so this first run can be destroyed before the
        // app starts again.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { first.get().destination() == R.id.authFragment }
        first.get().findViewById<android.widget.EditText>(R.id.username)!!.setText("demo")
        first.get().findViewById<android.widget.EditText>(R.id.password)!!.setText("demo123")
        first.get().findViewById<android.view.View>(R.id.login_button)!!.performClick()
        waitFor { first.get().destination() == R.id.mainFragment }
        // Pushes to the demo topic until the new-message toast appears; it is called once after
        // the login and once after the restart.
        fun heard() = waitFor {
            panel.push("demo", "New message", "Hello")
            ShadowToast.getTextOfLatestToast() == "You have received a new message"
        }
        heard()

        first.pause().stop().destroy()
        // Clears earlier toasts so the second heard() cannot pass on the toast left by the first.
        ShadowToast.reset()
        // The user stored by the login survives the restart, so the topic must be heard again with
        // no new login.
        startApp()
        heard()
    }

    /** The main screen after the start, and the reminder's dialog for a program on [channelId]. */
    private fun remind(channelId: Int, channelTitle: String): Pair<MainActivity, ReminderDialog> {
        // Set after signOut has run, so the app starts with this user stored.
        component.settings.user = com.welbera.dataprovider.models.User("demo", "demo123")
        syncPlaylist()
        val activity = startApp()
        // The start plays the first channel of the list; the reminder comes after it.
        waitFor { component.mediaPlayer.config?.url.orEmpty().endsWith("/101.ts") }
        // The action is the package name plus ".reminder" and the broadcast is limited to the
        // app's package; start is now plus 10 × 60,000 ms, ten minutes ahead.
        app.sendBroadcast(Intent(app.packageName + ".reminder").setPackage(app.packageName)
            .putExtra("id", 1).putExtra("title", "Match Day").putExtra("channelId", channelId)
            .putExtra("channelTitle", channelTitle).putExtra("start", System.currentTimeMillis() + 10 * 60_000L))
        waitFor { activity.supportFragmentManager.fragments.any { it is ReminderDialog } }
        // The wait above ensures first finds a ReminderDialog.
        return activity to activity.supportFragmentManager.fragments.first { it is ReminderDialog } as ReminderDialog
    }

    /**
     * Uses the activity as owner, so it returns the MainViewModel held for that activity.
     */
    private val MainActivity.viewModel get() = androidx.lifecycle.ViewModelProvider(this, viewModelFactory)[MainViewModel::class.java]

    @Test
    fun aReminderShowsProgramReminderAndOpensItsChannelFullscreen() {
        val (activity, reminder) = remind(201, "Sports One")
        assertEquals("Program Reminder", reminder.title)
        assertTrue(reminder.message!!.startsWith("Match Day is about to start in "))

        (reminder.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The preview starts the loaded stream after 3 s.
        waitFor { component.mediaPlayer.config!!.url!!.endsWith("/201.ts") }
        // Moves the main looper's clock on by the 3 s the preview waits before it starts the
        // loaded stream.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        waitFor { activity.viewModel.screenMode.value == ScreenMode.FULLSCREEN }
        assertTrue(component.mediaPlayer.isPlaying)
        // The preview covers the screen with its overlay.
        assertEquals(2, activity.findViewById<android.view.ViewGroup>(R.id.preview)!!.childCount)
    }

    @Test
    fun aReminderForAChannelNoLongerListedLeavesTheNextChoiceInThePreview() {
        val (activity, reminder) = remind(999, "Gone TV")
        (reminder.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Channel 999 is not in the synced list, yet the playback state's current item must become
        // 999.
        waitFor { activity.viewModel.playbackState.value?.currentItem() == 999 }
        // The list's next choice, as ChannelsFragment makes it.
        activity.viewModel.switchPlaylist(102, 1)
        // Choosing 102 loads its stream; after the 3 s delay it must play, but the screen mode
        // must not be FULLSCREEN.
        waitFor { component.mediaPlayer.config!!.url!!.endsWith("/102.ts") }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        waitFor { component.mediaPlayer.isPlaying }
        assertTrue(activity.viewModel.screenMode.value != ScreenMode.FULLSCREEN)
    }
}
