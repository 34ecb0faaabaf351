/*
 * Drives the program guide screen under Robolectric in a TV-sized landscape configuration.
 * openGuide syncs the playlist and the programs, opens GuideFragment over the main screen and
 * waits for its first selection; the tests then act on the EPGViewer through synthetic key events.
 * Channel actions go through menu(), which long-presses the selected event and clicks titles in
 * the action sheets that appear. Results are read from the activity's MainViewModel, the database,
 * the media player's config, toasts, the shadow AlarmManager and the panel's data, mostly inside
 * waitFor blocks that are polled until they hold.
 */
package app.guide

import android.app.AlarmManager
import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.main.MainViewModel
import app.main.ScreenMode
import appinfo.ActionSheetDialog
import com.phtvqd.qd.R
import com.welbera.androidiptv.app.main.MainActivity
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.epg.EPGViewer
import datetime.formatTime
import dialogs.ReminderDialog
import dialogs.ReportDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import testing.AppTest
import testing.io

/**
 * The qualifiers select a 960×540 dp landscape television configuration, so the TV layouts and
 * resources are the ones loaded.
 */
@Config(qualifiers = "w960dp-h540dp-land-television")
class GuideFragmentTest : AppTest() {
    private lateinit var activity: MainActivity
    private lateinit var guide: GuideFragment
    /**
     * A getter rather than a stored value: each read asks the activity's ViewModelProvider, which
     * hands back the one MainViewModel kept for that activity, so every read in a test sees the
     * same instance.
     */
    private val viewModel get() = ViewModelProvider(activity, component.viewModelFactory)[MainViewModel::class.java]
    /**
     * Looked up on each access, so it can only be read after openGuide has set guide; before that
     * the lateinit field throws.
     */
    private val epg get() = guide.requireView().findViewById<EPGViewer>(R.id.program_guide)!!
    /**
     * Returns the text as a String so it compares with == against literals; the !! fails the test
     * if the id is not in the guide's layout.
     */
    private fun text(id: Int) = guide.requireView().findViewById<TextView>(id)!!.text.toString()

    /** The app after login, with the guide shown over the content. */
    private fun openGuide() {
        // Programs are synced after the playlist and before the fragment opens, so the guide has
        // events for its channels when it first draws.
        syncPlaylist()
        // The trailing lambda given to syncPrograms is left empty; only the rows it stores are
        // used.
        io { component.syncRepository.syncPrograms { } }
        // openOverMain returns the activity and the fragment as a pair; destructuring stores both
        // in the lateinit fields that the helpers read.
        openOverMain(GuideFragment::class.java).let { (activity, guide) -> this.activity = activity; this.guide = guide }
        // The guide is ready once the selected program's title reads World Today, the program
        // shown for the first channel.
        waitFor { text(R.id.txt_program_title) == "World Today" }
    }

    private fun key(code: Int, longPress: Boolean = false) {
        // The nine-argument constructor takes downTime, eventTime, action, code, repeat,
        // metaState, deviceId, scancode and flags; a long press sends repeat 1 with
        // FLAG_LONG_PRESS, a short one sends 0 for both, and the up event always follows.
        epg.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, if (longPress) 1 else 0, 0, 0, 0, if (longPress) KeyEvent.FLAG_LONG_PRESS else 0))
        epg.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** Long-presses the selected event and picks [titles] from its menu, then from the sheets they open. */
    private fun menu(vararg titles: String) {
        // Titles are handled in turn: the first one opens the event's menu, and each later one is
        // expected in the sheet that the previous click opened.
        titles.forEachIndexed { index, title ->
            lateinit var dialog: AlertDialog
            // pressed starts true after the first title, so no long-press is sent while the sheet
            // opened by the previous click is still appearing.
            var pressed = index > 0
            waitFor {
                // Only the most recently added sheet that is showing is searched, so a sheet left
                // behind by an earlier step is ignored.
                val sheet = guide.childFragmentManager.fragments.filterIsInstance<ActionSheetDialog>().lastOrNull { it.dialog?.isShowing == true }
                val items = (sheet?.dialog as AlertDialog?)?.listView
                // Three cases on each poll: no sheet yet, so long-press once; a sheet without the
                // title, so dismiss it and allow one more long-press; a sheet with the title, so
                // keep its dialog for the click below.
                when {
                    sheet == null -> if (!pressed) key(KeyEvent.KEYCODE_DPAD_CENTER, longPress = true).also { pressed = true }
                    (0 until items!!.count).none { items.adapter.getItem(it) == title } -> sheet.dismiss().also { pressed = false }
                    else -> dialog = sheet.dialog as AlertDialog
                }
                // The block is evaluated again until this holds, which needs a showing sheet whose
                // non-empty list contains the title; the side effects above rely on being repeated
                // on each poll.
                sheet != null && items!!.adapter.count > 0 && (0 until items.count).any { items.adapter.getItem(it) == title }
            }
            // The row is found by its text, so the click lands on the right item whatever order
            // the sheet lists them in.
            val position = (0 until dialog.listView.count).first { dialog.listView.adapter.getItem(it) == title }
            // performItemClick with a null view triggers the list's item click listener for that
            // position and id.
            dialog.listView.performItemClick(null, position, position.toLong())
        }
    }

    @Test
    fun backLeavesTheGuideForTheHome() {
        openGuide()
        // The main screen is captured while the guide is still attached, so it can be checked
        // after the guide has gone.
        val main = guide.requireParentFragment()
        // At most two back presses: the isAdded check skips the second once the first has removed
        // the guide, and waitFor { true } follows each press before isAdded is read again.
        repeat(2) { if (guide.isAdded) activity.onBackPressedDispatcher.onBackPressed().also { waitFor { true } } }
        // After going back, the home screen must be the fragment that fills data_content.
        assertTrue(main.childFragmentManager.findFragmentById(R.id.data_content) is com.welbera.androidiptv.main.home.HomeFragment)
    }

    @Test
    fun theGuideShowsTheProgramsAndPlaysFollowsAndFillsTheScreen() {
        openGuide()
        // The guide opens on World News, the channel whose program World Today was awaited in
        // openGuide.
        assertEquals("World News", text(R.id.txt_channel_name))
        // The program on world.news at the current time; the expected label is "Starts at : "
        // followed by its start formatted in the view model's time format.
        val now = io { component.database.programDao().getProgramAt("world.news", System.currentTimeMillis()) }!!
        assertEquals("Starts at : ${now.start.formatTime(viewModel.timeFormat)}", text(R.id.txt_start_time))

        // Each key waits for the state it sets, starting from a channel that does not play yet.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        // One step down selects City News without playing it.
        waitFor { text(R.id.txt_channel_name) == "City News" }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // The first center press plays the selected channel: both the playback state (channel 102)
        // and the media player's URL must show it.
        waitFor { viewModel.playbackState.value?.currentItem() == 102 && component.mediaPlayer.config?.url.orEmpty().endsWith("/102.ts") }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // A second center press on the channel already playing switches the screen mode to
        // fullscreen.
        waitFor { viewModel.screenMode.value == ScreenMode.FULLSCREEN }

        // The view model's channel steps move the guide's selection too: back to World News, then
        // forward to City News with its current program City Hall Live.
        viewModel.previousChannel()
        waitFor { text(R.id.txt_channel_name) == "World News" }
        viewModel.nextChannel()
        waitFor { text(R.id.txt_channel_name) == "City News" && text(R.id.txt_program_title) == "City Hall Live" }
    }

    @Test
    fun theChannelMenuKeepsFavouritesRecordingsRemindersAndReports() {
        openGuide()
        // The favourite is stored with type live and item id 101, the channel selected when the
        // guide opens.
        menu("Add to Favourites")
        waitFor { io { component.database.favoriteDao().getAll() }.any { it.type == "live" && it.itemId == 101 } }
        menu("Remove Favourite")
        // none { type == live } expects no live favourite at all to remain, not just channel 101.
        waitFor { io { component.database.favoriteDao().getAll() }.none { it.type == "live" } }

        // Presses right until Evening Report is selected: while the title differs, key() runs and
        // returns Unit, and && false makes the block false so it is polled again; once the title
        // matches, || stops before any key press.
        waitFor { text(R.id.txt_program_title) == "Evening Report" || key(KeyEvent.KEYCODE_DPAD_RIGHT) == Unit && false }
        menu("Schedule Recording")
        // The recording is looked up by channel 101 and Evening Report's start, read by
        // viewModelStart; scheduling and canceling must change its status.
        waitFor { io { component.database.recordingDao().find(101, viewModelStart()) }?.status == "scheduled" }
        menu("Cancel Recording")
        waitFor { io { component.database.recordingDao().find(101, viewModelStart()) }?.status == "canceled" }

        menu("Set Reminder")
        // The toast is read straight after the menu click, without waiting.
        assertEquals("Reminder set successfully", ShadowToast.getTextOfLatestToast())
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The reminder is the next alarm on the shadow AlarmManager, and its trigger time must
        // equal Evening Report's start.
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(viewModelStart(), alarm.triggerAtTime)
        // Sending the alarm's PendingIntent now, instead of at its time, must end in a
        // ReminderDialog in the activity's own fragment manager, not the guide's.
        alarm.operation!!.send()
        waitFor { activity.supportFragmentManager.fragments.any { it is ReminderDialog } }

        menu("Report")
        lateinit var report: ReportDialog
        // The report dialog is searched among the guide's child fragments; also() stores it in
        // report whenever the lookup is non-null.
        waitFor { guide.childFragmentManager.fragments.filterIsInstance<ReportDialog>().firstOrNull()?.also { report = it } != null }
        (report.dialog as AlertDialog).apply {
            findViewById<EditText>(android.R.id.edit)!!.setText("No sound")
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // Success needs both the toast and at least one entry in the panel's reports array.
        waitFor { ShadowToast.getTextOfLatestToast() == "Reported successfully" && panel.data().getAsJsonArray("reports").size() > 0 }
    }

    @Test
    fun theChannelMenuGoesFullscreenAndOpensOtherPlayers() {
        openGuide()
        menu("Go to fullscreen")
        waitFor { viewModel.screenMode.value == ScreenMode.FULLSCREEN }

        // One extra player whose package has no activity; with checkActivities(true), Robolectric
        // makes starting an activity that nothing resolves throw, so picking it must end in the
        // App not installed toast.
        component.settings.playerItems = listOf(PlayerItem(2, "Other Player", "com.example.none"))
        shadowOf(app).checkActivities(true)
        // Two titles: Open With opens a second sheet listing the players, and Other Player is
        // clicked there.
        menu("Open With", "Other Player")
        waitFor { ShadowToast.getTextOfLatestToast() == "App not installed" }
    }

    /**
     * Read from the database: the start of the first program titled Evening Report on world.news
     * from now on; first() throws if there is none.
     */
    private fun viewModelStart() = io { component.database.programDao().getProgramsFrom("world.news", System.currentTimeMillis()) }
        .first { it.title == "Evening Report" }.start
}
