/*
 * Exercises the main screen after login. start() syncs the playlist and programs, starts the app,
 * and waits until the MainFragment under the nav host is resumed, the channel grid shows four rows
 * and channel 101 is playing. Tests pick channels by moving the grid's selection, post menu
 * options to the MainViewModel, press keys or back, and call the home adapter's listeners
 * directly. Outcomes are read from component.mediaPlayer's url and playing flag, the view model's
 * screen mode and program, the views, toasts and the fragments present.
 */
package com.welbera.androidiptv.main

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.main.MainViewModel
import app.main.ScreenMode
import com.phtvqd.qd.R
import com.welbera.androidiptv.app.main.MainActivity
import com.welbera.androidiptv.main.home.HomeFragment
import dialogs.ConfirmDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import testing.AppTest
import testing.io

@Config(qualifiers = "w960dp-h540dp-land-television")
class MainFragmentTest : AppTest() {
    private lateinit var activity: MainActivity
    private lateinit var main: MainFragment
    /**
     * Scoped to the activity, so repeated reads return the same MainViewModel while the activity
     * lives.
     */
    private val viewModel get() = androidx.lifecycle.ViewModelProvider(activity, component.viewModelFactory)[MainViewModel::class.java]
    private fun view(id: Int) = main.requireView().findViewById<View>(id)!!
    /**
     * Looked up again on each read, because the nav_content fragment's view is rebuilt after the
     * screen is left and returned to.
     */
    private val channels get() = main.childFragmentManager.findFragmentById(R.id.nav_content)!!.requireView().findViewById<RecyclerView>(R.id.content)!!

    /** The app after login: the main screen with the channels synced from the stand-in. */
    private fun start() {
        syncPlaylist()
        // Programs are synced as well as the playlist, so a chosen channel's program title can be
        // found.
        io { component.syncRepository.syncPrograms { } }
        activity = startApp()
        // The nav host's primary navigation fragment is stored in main once it is a MainFragment;
        // the wait ends only when that fragment is resumed.
        waitFor {
            val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            (host.childFragmentManager.primaryNavigationFragment as? MainFragment)?.also { main = it }?.isResumed == true
        }
        // Both the adapter count and the laid-out children must be four, so that choose() has rows
        // to land on.
        waitFor { channels.adapter?.itemCount == 4 && channels.childCount == 4 }
        waitFor { playing().endsWith("/101.ts") }
    }

    /**
     * first throws if optionList has no option with this id; postValue delivers later on the main
     * looper, so each call is followed by a wait.
     */
    private fun option(id: Int) = viewModel.optionsEvent.postValue(viewModel.optionList.value!!.first { it.id == id })

    /** A channel chosen as on a TV: the selection rests on its row. */
    private fun choose(position: Int) {
        (channels as androidx.leanback.widget.VerticalGridView).selectedPosition = position
    }

    /**
     * Empty while no config is set, so the endsWith checks fail until a stream is loaded.
     */
    private fun playing() = component.mediaPlayer.config?.url.orEmpty()

    @Test
    fun aChosenChannelPlaysInThePreviewWithItsProgramAndGoesFullscreenAndBack() {
        start()
        choose(1)
        // The full path puts the demo account's username and password ahead of the channel's
        // stream name.
        waitFor { playing().endsWith("/live/demo/demo123/102.ts") && component.mediaPlayer.isPlaying }
        waitFor { viewModel.program.value?.title == "City Hall Live" }
        // The clock shows the time in the time-format setting's pattern (24 hours).
        waitFor { (view(R.id.clock_text) as TextView).text.matches(Regex("\\d\\d:\\d\\d")) }

        option(4)
        waitFor { viewModel.screenMode.value == ScreenMode.FULLSCREEN }
        val preview = view(R.id.preview) as ViewGroup
        // In fullscreen the preview must hold two children, the second giving the program title
        // and channel name; after back it must hold one.
        waitFor { preview.childCount == 2 }
        assertEquals("City Hall Live", preview.findViewById<TextView>(R.id.program_title)!!.text.toString())
        assertEquals("City News", preview.findViewById<TextView>(R.id.channel_name)!!.text.toString())

        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { viewModel.screenMode.value == ScreenMode.PREVIEW && preview.childCount == 1 }
    }

    @Test
    fun channelUpAndDownStepThroughThePlaylist() {
        start()
        choose(1)
        waitFor { playing().endsWith("/102.ts") && component.mediaPlayer.isPlaying }
        option(4)
        // Keys are sent only once the preview has focus, so they reach it.
        waitFor { view(R.id.preview).hasFocus() }
        // Channel up from 102 must play 103; two channel-downs then step back through 102 to 101.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        waitFor { playing().endsWith("/103.ts") }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN))
        waitFor { playing().endsWith("/102.ts") }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN))
        waitFor { playing().endsWith("/101.ts") }
    }

    @Test
    fun aRowChosenJustBeforeLeavingTheScreenOpensNothingAndRowsStillPlayAfterTheReturn() {
        start()
        choose(1)
        // The row is chosen just before the option whose id is 3 leads away to the multiscreen
        // destination.
        option(3)
        waitFor { navController(activity).currentDestination?.id == R.id.multiscreenFragment }
        waitFor { main.view == null }
        // Moves the clock on 300 ms while the main view is gone, so any delayed action from the
        // earlier choice falls due while the screen is away.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        activity.onBackPressedDispatcher.onBackPressed()
        // After the return the grid must show four rows again before the next choice; choosing row
        // 2 must then play 103.
        waitFor { main.isResumed && channels.adapter?.itemCount == 4 && channels.childCount == 4 }
        choose(2)
        waitFor { playing().endsWith("/103.ts") }
    }

    @Test
    fun updateShowsTheSyncOverlayThenItsToast() {
        start()
        option(1)
        // The progress overlay must show its loading text, and the success toast must be the
        // latest once the overlay is gone.
        waitFor { view(R.id.progress_layout).visibility == View.VISIBLE }
        assertEquals("Loading Data, Please wait..", (view(R.id.progress_text) as TextView).text.toString())
        waitFor { view(R.id.progress_layout).visibility == View.GONE }
        assertEquals("Data updated successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exitAsksAndCloses() {
        start()
        option(2)
        // The ConfirmDialog is looked for in the main fragment's parent manager, not among its
        // children.
        waitFor { main.parentFragmentManager.fragments.any { it is ConfirmDialog } }
        val dialog = main.parentFragmentManager.fragments.first { it is ConfirmDialog } as ConfirmDialog
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }
    }

    /**
     * An unchecked cast, so it throws if data_content holds another kind of fragment.
     */
    private fun home() = main.childFragmentManager.findFragmentById(R.id.data_content) as HomeFragment

    @Test
    fun homeSectionsLoadAndFocusFillsTheDetails() {
        start()
        // Two sections are expected; the items of all sections are then flattened and cast to
        // SectionItem.
        waitFor { home().recyclerView.adapter?.itemCount == 2 }
        val adapter = home().recyclerView.adapter as adapters.ChannelAdapter
        val details = home().requireView().findViewById<TextView>(R.id.txt_line1)!!
        val items = adapter.currentList.flatMap { it.items }.map { it as com.welbera.dataprovider.models.SectionItem }
        fun focus(type: String, title: String) {
            // Calls the section listener with position 0 and the first item of the type, then
            // waits for the details line to show that title.
            adapter.sectionListener(0, items.first { it.type == type })
            waitFor { details.text.toString() == title }
        }
        focus("movie", "The Long Road")
        focus("series", "Harbour Town")
        focus("live", "World News")
        focus("notification", "Maintenance")
    }

    @Test
    fun homeClicksOpenSheetsPlayChannelsOpenAppsAndNotifications() {
        start()
        waitFor { home().recyclerView.adapter?.itemCount == 2 }
        val adapter = home().recyclerView.adapter as adapters.ChannelAdapter
        val items = adapter.currentList.flatMap { it.items }.map { it as com.welbera.dataprovider.models.SectionItem }
        // Calls the adapter's item listener with the first item of the given type, without going
        // through a view.
        val click = { type: String -> adapter.itemListener(0, items.first { it.type == type }) }
        val sheets = { home().childFragmentManager.fragments.filterIsInstance<appinfo.ActionSheetDialog>() }

        click("movie")
        waitFor { sheets().any { it.title == "The Long Road" } }
        click("series")
        waitFor { sheets().any { it.title == "Harbour Town" } }

        // The live item's channel does not play yet, so its first click has something to start.
        choose(1)
        waitFor { playing().endsWith("/102.ts") }
        click("live")
        // The first live click starts the item's channel 101; the second, made while it is
        // playing, must switch the screen mode to FULLSCREEN.
        waitFor { playing().endsWith("/101.ts") && component.mediaPlayer.isPlaying }
        click("live")
        waitFor { viewModel.screenMode.value == ScreenMode.FULLSCREEN }

        // A launcher activity is registered for another package, so the home's app list has an
        // entry to find.
        val speedCheck = android.content.ComponentName("com.example.speedcheck", "com.example.speedcheck.Main")
        org.robolectric.Shadows.shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(speedCheck)
            addIntentFilterForActivity(speedCheck, android.content.IntentFilter(android.content.Intent.ACTION_MAIN).apply {
                addCategory(android.content.Intent.CATEGORY_LAUNCHER)
            })
        }
        // After the first app click the test waits for HomeViewModel's apps to fill; the second
        // click must start the registered package's activity.
        click("app")
        waitFor { home().viewModel.let { it as home.HomeViewModel }.apps.isNotEmpty() }
        click("app")
        assertEquals("com.example.speedcheck", org.robolectric.Shadows.shadowOf(activity).nextStartedActivity.component?.packageName)

        // A notification item must open a NotificationDialog among home's child fragments.
        click("notification")
        waitFor { home().childFragmentManager.fragments.any { it is dialogs.NotificationDialog } }
    }
}
