package testing

import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.main.MainViewModel
import app.storage.AppSettings
import com.welbera.androidiptv.app.IPTVApplication
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.User
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import panel.PanelServer

/** Starts the stand-in panel and points the app at it, signed in as the data file's account. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var panel: PanelServer
    val app: IPTVApplication get() = RuntimeEnvironment.getApplication() as IPTVApplication
    val component get() = app.appComponent

    @Before
    fun startPanel() {
        panel = PanelServer("stubs/panel.json")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        component.settings.apply {
            baseUrl = panel.url()
            credentials = AppSettings.Credentials("demo", "demo123")
            user = User("demo", "demo123")
            server = Server(panel.url())
        }
    }

    private val started = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    /** Ends the app's screens (their players and timers) and the stand-in. */
    @After
    fun stopPanel() {
        started.forEach { runCatching { it.pause().stop().destroy() } }
        panel.stop()
    }

    /** A screen as the app's fragment factory makes it, in an activity of its own. */
    fun <F : Fragment> show(fragmentClass: Class<F>, args: Bundle? = null): F {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.fragmentFactory = component.fragmentFactory
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragmentClass, args).commitNow()
        return fragmentClass.cast(activity.supportFragmentManager.fragments.first())!!
    }

    /** The app after login: MainActivity on the main screen. */
    fun startApp(): com.welbera.androidiptv.app.main.MainActivity {
        val controller = Robolectric.buildActivity(com.welbera.androidiptv.app.main.MainActivity::class.java).also { started += it }
        val activity = controller.setup().get()
        waitFor { navController(activity).currentDestination?.id == com.phtvqd.qd.R.id.mainFragment && activity.supportFragmentManager.fragments.isNotEmpty() }
        return activity
    }

    /**
     * The app after login with [screen] over the content: the sidebar's option [option] opens it, or, for a
     * screen no option opens, a navigation request of the main screen, made by the app's fragment factory.
     */
    fun <F : Fragment> openOverMain(screen: Class<F>, option: Int? = null): Pair<com.welbera.androidiptv.app.main.MainActivity, F> {
        val activity = startApp()
        val viewModel = androidx.lifecycle.ViewModelProvider(activity, component.viewModelFactory)[MainViewModel::class.java]
        val main = (activity.supportFragmentManager.findFragmentById(com.phtvqd.qd.R.id.nav_host_fragment) as androidx.navigation.fragment.NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!
        // The start plays the first channel of the list; a screen's choices come after it.
        waitFor { viewModel.optionList.value != null && component.mediaPlayer.config?.url.orEmpty().endsWith("/101.ts") }
        if (option != null) viewModel.optionsEvent.value = viewModel.optionList.value!!.first { it.id == option }
        else viewModel.navigation.value = navigation.NavRequest(null to null, screen to null, true)
        var shown: F? = null
        waitFor { main.childFragmentManager.fragments.filterIsInstance(screen).firstOrNull()?.also { shown = it }?.isResumed == true }
        return activity to shown!!
    }

    /** A navigation controller for a screen shown alone, standing on [destination] of the app's graph. */
    fun testNavController(screen: Fragment, destination: Int) =
        androidx.navigation.testing.TestNavHostController(screen.requireContext()).apply {
            setGraph(com.phtvqd.qd.R.xml.nav_graph)
            setCurrentDestination(destination)
            androidx.navigation.Navigation.setViewNavController(screen.requireView(), this)
        }

    fun navController(activity: AppCompatActivity) =
        (activity.supportFragmentManager.findFragmentById(com.phtvqd.qd.R.id.nav_host_fragment) as androidx.navigation.fragment.NavHostFragment).navController

    /**
     * The panel's playlist in the database, synced just now: the app's start does not sync it again, so no
     * reload of the lists can come after a screen's choices.
     */
    fun syncPlaylist() {
        io { component.syncRepository.syncPlaylist() }
        component.settings.lastPlaylistSync = System.currentTimeMillis()
    }

    /** Runs the main looper, its clock going on as the real one does, until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        shadowOf(Looper.getMainLooper()).idle()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        }
    }
}

/** Database calls off the test's (main) thread, as the app makes them. */
fun <T> io(block: suspend () -> T): T = kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) { block() }
