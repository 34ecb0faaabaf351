/*
 * Exercises RecordingsFragment over the main screen. Recordings are scheduled on channel 101
 * through component.recorder, and the test follows their status in the adapter's list as it moves
 * through scheduled, running, completed or canceled. Actions reach the screen through the
 * adapter's play and menu callbacks, with menu titles clicked in the ActionSheetDialog they open.
 * Playback is checked through the NavController or, for an external player, the toast shown when
 * no app can open it.
 */
package app.recordings

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import appinfo.ActionSheetDialog
import com.phtvqd.qd.R
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.recording.db.Recording
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import testing.AppTest
import testing.io
import java.io.File

@Config(qualifiers = "television")
class RecordingsFragmentTest : AppTest() {
    private lateinit var screen: RecordingsFragment
    private lateinit var navController: androidx.navigation.NavController
    private val list get() = screen.requireView().findViewById<RecyclerView>(R.id.rv_recordings)!!

    @Before
    fun openScreen() {
        // Runs before each test, so each one starts on a freshly opened screen with a synced
        // playlist.
        syncPlaylist()
        openOverMain(RecordingsFragment::class.java).let { (activity, screen) ->
            this.screen = screen
            navController = navController(activity)
        }
    }

    /** Scheduled as the guide's menu does: through the recordings store. */
    private fun schedule(startIn: Long) = io {
        // The start is startIn ms from now, but the end is fixed at 60_000 ms from now;
        // schedule(500) records from 0.5 s to 60 s ahead. io returns the stored Recording, whose
        // id the tests follow.
        val now = System.currentTimeMillis()
        component.recorder.schedule(101, "Morning Report", now + startIn, now + 60_000)
    }

    /**
     * What the adapter shows now, so a status is seen only after the screen has received it.
     */
    private fun shown(): List<Recording> = screen.adapter.currentList

    /**
     * null when the recording is not in the list, which is how the delete actions are checked.
     */
    private fun status(id: Int) = shown().firstOrNull { it.id == id }?.status

    private fun action(recording: Recording, title: String) {
        // The recording is looked up again in the shown list, so the menu opens for the adapter's
        // current copy rather than the one schedule returned.
        screen.adapter.onMenuClick(shown().first { it.id == recording.id })
        waitFor { screen.childFragmentManager.fragments.any { it is ActionSheetDialog && it.dialog?.isShowing == true } }
        // The last ActionSheetDialog is the one just opened.
        val dialog = screen.childFragmentManager.fragments.filterIsInstance<ActionSheetDialog>().last().dialog as AlertDialog
        val position = (0 until dialog.listView.count).first { dialog.listView.adapter.getItem(it) == title }
        dialog.listView.performItemClick(null, position, position.toLong())
    }

    @Test
    fun aScheduledRecordingRecordsTheStreamAndEndsCompletedWithAFile() {
        val recording = schedule(500)
        waitFor { status(recording.id) == "scheduled" }
        waitFor { status(recording.id) == "running" }
        waitFor { status(recording.id) == "completed" }
        // single(): this test has made only one recording.
        val file = File(shown().single().path)
        // At least 65_536 bytes were written, and the file begins with the text channel 101.ts.
        assertTrue(file.length() >= 65_536)
        assertTrue(file.readText().startsWith("channel 101.ts"))
    }

    @Test
    fun aRecordingWhoseStreamCannotBeReachedEndsCanceled() {
        // With the panel stopped, the stream can't be reached, so a recording due now ends
        // canceled.
        panel.stop()
        val recording = schedule(0)
        waitFor { status(recording.id) == "canceled" }
    }

    @Test
    fun watchingACompletedRecordingOpensThePlayer() {
        val recording = schedule(0)
        waitFor { status(recording.id) == "completed" }
        // Playing in the app navigates to localPlayerFragment and passes the file's path as the
        // path argument.
        screen.adapter.onPlayClick(shown().single())
        assertEquals(R.id.localPlayerFragment, navController.currentDestination?.id)
        assertEquals(shown().single().path, navController.currentBackStackEntry!!.arguments!!.getString("path"))

        navController.popBackStack()
        // Waits until the list screen is back in front before its menu is opened.
        waitFor { screen.isResumed }
        // The recording_player preference selects an external player whose package nothing
        // resolves; checkActivities(true) makes that start fail, so Watch shows App not installed.
        component.settings.preferences.get("recording_player").set(PlayerItem(2, "Other Player", "com.example.none"))
        org.robolectric.Shadows.shadowOf(app).checkActivities(true)
        action(shown().single(), "Watch")
        waitFor { ShadowToast.getTextOfLatestToast() == "App not installed" }
    }

    @Test
    fun aRecordingNotCompletedCannotBePlayed() {
        // Starting 60 s ahead keeps it scheduled while onPlayClick runs; the toast is read at
        // once.
        val recording = schedule(60_000)
        waitFor { status(recording.id) == "scheduled" }
        screen.adapter.onPlayClick(shown().single())
        assertEquals("Recording can't be played right now", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun eachActionChangesTheList() {
        val scheduled = schedule(60_000)
        waitFor { status(scheduled.id) == "scheduled" }
        // Cancel applies to a scheduled recording, Stop And Delete and Stop And Save to running
        // ones, and Delete to a completed one; a deleted recording leaves the list, so its status
        // reads null.
        action(scheduled, "Cancel")
        waitFor { status(scheduled.id) == "canceled" }

        val deleted = schedule(0)
        waitFor { status(deleted.id) == "running" }
        action(deleted, "Stop And Delete")
        waitFor { status(deleted.id) == null }

        val saved = schedule(0)
        waitFor { status(saved.id) == "running" }
        action(saved, "Stop And Save")
        waitFor { status(saved.id) == "completed" }
        // Stop And Save keeps the recorded file on disk.
        assertTrue(File(shown().first { it.id == saved.id }.path).exists())

        action(shown().first { it.id == saved.id }, "Delete")
        waitFor { status(saved.id) == null }
    }
}
