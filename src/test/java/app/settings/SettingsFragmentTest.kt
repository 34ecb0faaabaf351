/*
 * Drives SettingsFragment through its rows. rowAt scrolls the RecyclerView to a position so the
 * row is bound, row finds one by the start of its text, and open clicks it. Dialogs that clicks
 * open are found among the screen's child fragments by dialog<D>(); choose and enterPin act on
 * action sheets and PIN dialogs. Each test checks the outcome in component.settings, the row's
 * text, toasts, WorkManager, the database or the next started activity.
 */
package app.settings

import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.data.PlayerDefaults
import app.filepicker.FilePickerFragment
import app.models.SettingsItem
import app.parental.PinDialogFragment
import app.speedtest.SpeedTestFragment
import app.storage.StoragePaths
import appinfo.ActionSheetDialog
import appinfo.AppInfoDialogFragment
import com.phtvqd.qd.R
import com.welbera.dataprovider.models.PlayerItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import testing.AppTest
import testing.io
import datetime.formatTime
import java.io.File

/** The settings screen, as the app's fragment factory makes it over the main screen (no route opens it). */
@Config(qualifiers = "w960dp-h540dp-land-television")
class SettingsFragmentTest : AppTest() {
    private lateinit var activity: androidx.appcompat.app.AppCompatActivity
    private lateinit var screen: SettingsFragment
    /**
     * The screen's own RecyclerView, read again on each access.
     */
    private val list get() = screen.recyclerView

    @Before
    fun openSettings() {
        // Runs before each test, so each one starts on a freshly opened screen with a synced
        // playlist.
        syncPlaylist()
        openOverMain(SettingsFragment::class.java).let { (activity, screen) -> this.activity = activity; this.screen = screen }
    }

    /** Every row's text, from the top of the list. */
    private fun rows() = (0 until list.adapter!!.itemCount).map { rowAt(it).text.toString() }

    private fun rowAt(position: Int): TextView {
        // RecyclerView binds only rows near the viewport, so the row is scrolled into view and its
        // view holder awaited before its view, a TextView, is read.
        list.scrollToPosition(position)
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView as TextView
    }

    /**
     * A prefix match that takes the first row in list order: row("Recording") would return the
     * Recordings row, which starts with the same word and comes earlier.
     */
    private fun row(title: String) = rowAt((0 until list.adapter!!.itemCount).first { rowAt(it).text.startsWith(title) })

    /**
     * Clicks the row, then runs waitFor { true } before returning, so the next lookup comes after
     * that step.
     */
    private fun open(title: String) = row(title).performClick().also { waitFor { true } }

    /**
     * reified lets filterIsInstance<D> check the dialog type at run time; the last showing
     * instance is returned and stored through also().
     */
    private inline fun <reified D : DialogFragment> dialog(): D {
        lateinit var shown: D
        waitFor { screen.childFragmentManager.fragments.filterIsInstance<D>().lastOrNull { it.dialog?.isShowing == true }?.also { shown = it } != null }
        return shown
    }

    private fun choose(option: String) {
        val sheet = dialog<ActionSheetDialog>().dialog as AlertDialog
        // The option is found by its text, whatever order the sheet lists it in.
        val position = (0 until sheet.listView.count).first { sheet.listView.adapter.getItem(it) == option }
        sheet.listView.performItemClick(null, position, position.toLong())
        waitFor { true }
    }

    /** Types [values] into the PIN dialog open now and presses its button. */
    private fun enterPin(vararg values: String) {
        val pin = dialog<PinDialogFragment>()
        // zip stops at the shorter side: one value fills only the first field, as when turning
        // off, and three values fill the current PIN and the new one twice.
        pin.fields.zip(values).forEach { (field, value) -> field.setText(value) }
        (pin.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
    }

    /**
     * Reads one line of the details pane by its view id.
     */
    private fun detailsLine(id: Int) = screen.requireView().findViewById<TextView>(id)!!.text.toString()

    @Test
    fun everySectionListsItsRowsAndAFocusedRowFillsTheDetails() {
        // Twenty rows from top to bottom; substringBefore drops a value after the three-space
        // separator, so "Default Decoder   Hardware" becomes "Default Decoder".
        assertEquals(
            listOf("General", "Update EPG", "Time Format", "Speed Test", "EPG Font Size", "Reset Theme", "App Info", "Account", "Account Info",
                "Parental Control", "Turn On/Off", "Player", "Live TV", "Movies", "TV Shows", "Catchup", "Recordings", "Default Decoder",
                "Recording", "Recording Directory"),
            rows().map { it.substringBefore("   ") })
        // Focusing a row fills the three detail lines with its title, its current value and the
        // time_format_settings text.
        row("Time Format").requestFocus()
        assertEquals(listOf("Time Format", "24 Hours", app.getString(R.string.time_format_settings)),
            listOf(R.id.txt_line1, R.id.txt_line2, R.id.txt_line3).map { detailsLine(it) })
        assertEquals("Default Decoder   Hardware", row("Default Decoder").text.toString())
    }

    @Test
    fun eachChoiceIsSavedAndShownInItsRow() {
        // Two players, the default one and one with id 2, so each player row offers Other Player.
        component.settings.playerItems = listOf(PlayerDefaults.DEFAULT_PLAYER, PlayerItem(2, "Other Player", "com.example.other"))
        listOf("Time Format" to "12 Hours", "EPG Font Size" to "Large", "Default Decoder" to "Software",
            "Live TV" to "Other Player", "Movies" to "Other Player", "TV Shows" to "Other Player", "Catchup" to "Other Player",
            "Recordings" to "Other Player").forEach { (title, choice) ->
            open(title)
            choose(choice)
            // The row must show the choice as soon as choose returns.
            assertEquals("$title   $choice", row(title).text.toString())
        }
        // 12 Hours is stored as timeFormat 1, and Large as fontSize 2.
        assertEquals(1, component.settings.timeFormat)
        assertEquals(2, component.settings.fontSize)
        // Each of the five player preferences now holds the PlayerItem with id 2.
        assertEquals(listOf(2, 2, 2, 2, 2), listOf("live_player", "movie_player", "series_player", "catchup_player", "recording_player")
            .map { component.settings.preferences.get(it).get(PlayerItem::class)!!.id })
    }

    @Test
    fun updateEpgStartsTheGuideSync() {
        open("Update EPG")
        assertEquals("Update Started", ShadowToast.getTextOfLatestToast())
        // The unique work named forceguide must exist with exactly one entry, and its only tag is
        // SyncWorker's class name.
        val sync = androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("forceguide").get().single()
        assertEquals(com.welbera.androidiptv.workmanager.SyncWorker::class.java.name, sync.tags.single())
    }

    @Test
    fun accountInfoShowsTheAccount() {
        // The last argument is the expiry in seconds; the dialog shows it as 1_893_456_000 × 1000
        // milliseconds, formatted dd-MM-yyyy.
        component.settings.user = com.welbera.dataprovider.models.User("demo", "demo123", "Active", 1, 1_893_456_000)
        open("Account Info")
        val account = dialog<app.account.AccountInfoDialog>()
        val message = (account.dialog as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertEquals("Username: demo\nStatus: Active\nExpires: " + 1_893_456_000_000L.formatTime("dd-MM-yyyy"), message)
    }

    @Test
    fun aPinTurnsParentalControlOnWithItsRowsWhichAskForItWhileOff() {
        assertEquals("Turn On/Off   Deactivated", row("Turn On/Off").text.toString())
        open("Turn On/Off")
        // Turning on asks for the PIN twice; mismatched entries are refused with a toast.
        enterPin("1234", "4321")
        assertEquals("PINs do not match", ShadowToast.getTextOfLatestToast())
        enterPin("1234", "1234")
        assertEquals("1234", component.settings.pin)
        // With a PIN set, three rows follow Turn On/Off: Change PIN and the two category lists.
        assertEquals(listOf("Turn On/Off   Activated", "Change PIN", "Live Categories", "Movie Categories"),
            rows().dropWhile { !it.startsWith("Turn On/Off") }.take(4))

        open("Turn On/Off")
        // Turning off asks for the current PIN once.
        enterPin("0000")
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast())
        enterPin("1234")
        // Off is stored as an empty PIN.
        assertEquals("", component.settings.pin)
        assertFalse(rows().any { it.startsWith("Change PIN") })
        // The Change PIN row is hidden while off, so the click handler is called directly with
        // such an item (id 7) to reach its off-state message.
        screen.itemClickHandler.invoke(0, SettingsItem("Change PIN", 7, "", R.string.parental_change, R.drawable.ic_change))
        assertEquals("Please activate Parent Lock First by setting new PIN", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aChangedPinAndALockedCategoryPersist() {
        component.settings.pin = "1234"
        // The PIN is set in settings directly, so loadSettingsItems rebuilds the rows to include
        // Change PIN.
        screen.loadSettingsItems()
        open("Change PIN")
        // Three values: the current PIN, then the new one twice; a wrong current PIN is refused.
        enterPin("9999", "5678", "5678")
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast())
        enterPin("1234", "5678", "5678")
        assertEquals("5678", component.settings.pin)

        // Opens Live Categories and waits until both categories are listed; it is called twice,
        // the second time to read the saved state in a new dialog.
        fun categories(): ListView {
            open("Live Categories")
            val categories = dialog<app.parental.categories.CategoryFragment>().list
            waitFor { categories.count == 2 }
            return categories
        }
        categories().apply {
            assertEquals(listOf("News", "Sports"), (0 until count).map { adapter.getItem(it) })
            // Checks Sports, the second row.
            setItemChecked(1, true)
        }
        (dialog<app.parental.categories.CategoryFragment>().dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        // After Sports is checked and saved, lockedCategories(0) returns {2}.
        assertEquals(setOf(2), component.settings.lockedCategories(0))
        // A reopened dialog still shows only Sports checked.
        assertEquals(listOf(false, true), categories().let { list -> (0 until list.count).map { list.isItemChecked(it) } })
    }

    @Test
    fun resetThemeStartsTheAppAgainWithoutTheTheme() {
        // A theme value is stored first, so the reset has something to remove.
        component.settings.preferences.get(component.settings.themeKey).set("#FF336699")
        open("Reset Theme")
        assertNull(component.settings.preferences.get(component.settings.themeKey).get(String::class))
        val restart = shadowOf(app).nextStartedActivity
        assertEquals("com.welbera.androidiptv.app.main.MainActivity", restart.component!!.className)
        // The restart intent targets MainActivity; the bitwise and is non-zero only when
        // FLAG_ACTIVITY_CLEAR_TASK is set.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun speedTestShowsTheDownloadSpeed() {
        open("Speed Test")
        val result = dialog<SpeedTestFragment>().result
        // Only the start and end of the text are checked, so any measured number passes.
        waitFor { result.text.startsWith("Download speed: ") && result.text.endsWith(" Mbps") }
    }

    @Test
    fun theRecordingDirectoryIsPickedAndShown() {
        // mkdirs creates Movies, with a Kids folder inside, under StoragePaths.ROOT, giving the
        // picker a folder to list.
        File(StoragePaths.ROOT, "Movies/Kids").mkdirs()
        open("Recording Directory")
        val picker = dialog<FilePickerFragment>().requireView()
        val folders = picker.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list)!!
        waitFor { folders.findViewHolderForAdapterPosition(0) != null }
        val movies = (0 until folders.adapter!!.itemCount).map { folders.findViewHolderForAdapterPosition(it)!!.itemView as TextView }
            .first { it.text == "Movies" }
        movies.performClick()
        // Clicking a folder moves the picker into it, and path_text shows the folder's path.
        assertEquals(File(StoragePaths.ROOT, "Movies").path, picker.findViewById<TextView>(R.id.path_text)!!.text.toString())
        // select_button saves the current folder as the recording path.
        picker.findViewById<android.view.View>(R.id.select_button)!!.performClick()
        waitFor { true }
        assertEquals(File(StoragePaths.ROOT, "Movies").path, component.settings.recordingPath)
        assertEquals("Recording Directory   " + File(StoragePaths.ROOT, "Movies").path, row("Recording Directory").text.toString())
    }

    @Test
    fun appInfoShowsTheAppAndClearsItsCacheAndData() {
        // StorageStats is built through reflection, since its constructor and cacheBytes field are
        // hidden from the SDK, and given 2048 cache bytes for the app's package.
        val stats = android.app.usage.StorageStats::class.java.getDeclaredConstructor().newInstance()
        android.app.usage.StorageStats::class.java.getField("cacheBytes").setLong(stats, 2048)
        shadowOf(app.getSystemService(android.app.usage.StorageStatsManager::class.java))
            .addStorageStats(android.os.storage.StorageManager.UUID_DEFAULT, app.packageName, android.os.Process.myUserHandle(), stats)
        open("App Info")
        val info = dialog<AppInfoDialogFragment>().requireView()
        assertEquals(app.packageName, info.findViewById<TextView>(R.id.txt_app_id)!!.text.toString())
        // 2048 bytes / 1024 = 2.0, shown as 2.0 KB.
        assertEquals("2.0 KB", info.findViewById<TextView>(R.id.txt_cache)!!.text.toString())

        val cached = File(app.cacheDir, "poster.jpg").apply { writeText("image") }
        info.findViewById<android.view.View>(R.id.btn_clear_cache)!!.performClick()
        // A file in cacheDir must be gone once Clear Cache is clicked.
        assertFalse(cached.exists())
        assertEquals("Cache Cleared", ShadowToast.getTextOfLatestToast())

        info.findViewById<android.view.View>(R.id.btn_clear_data)!!.performClick()
        // Clear Data finishes the activity, removes the user and the stored channels, then starts
        // MainActivity again.
        waitFor { activity.isFinishing }
        assertNull(component.settings.user)
        assertEquals(emptyList<Int>(), io { component.database.channelDao().getIds() })
        assertEquals("com.welbera.androidiptv.app.main.MainActivity", shadowOf(app).nextStartedActivity.component!!.className)
    }
}
