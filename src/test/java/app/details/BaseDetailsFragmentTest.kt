/*
 * Robolectric tests in a television configuration that open the action sheets of an episodes
 * screen and check where each choice leads. They check navigation destinations and arguments,
 * history and favourite state in the database, toasts, the shared volume and the data that reaches
 * the test panel. Each test starts from a synced playlist, with the screen shown and a test
 * navigation controller at the main fragment. Helpers pick sheet entries by their visible title in
 * the most recently added sheet.
 */
package app.details

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.testing.TestNavHostController
import app.data.PlayerDefaults
import app.main.MainViewModel
import appinfo.ActionSheetDialog
import com.phtvqd.qd.R
import com.welbera.dataprovider.models.Episode
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.dataprovider.models.WatchStatus
import dialogs.ReportDialog
import episodes.EpisodesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import seasons.SeasonsFragment
import testing.AppTest
import testing.io

@Config(qualifiers = "television")
class BaseDetailsFragmentTest : AppTest() {
    private lateinit var screen: EpisodesFragment
    private lateinit var navController: TestNavHostController

    @Before
    fun openScreen() {
        syncPlaylist()
        screen = show(EpisodesFragment::class.java)
        navController = testNavController(screen, R.id.mainFragment)
    }

    private fun movie() = io { component.database.movieDao().getMovie(501)!! }

    /**
     * Uses the last ActionSheetDialog added, so a sheet opened by a previous choice is the one
     * read next.
     */
    private fun sheet() = screen.childFragmentManager.fragments.filterIsInstance<ActionSheetDialog>().last()

    private fun choose(title: String) {
        waitFor { true }
        val dialog = sheet().dialog as AlertDialog
        // first throws when no entry has the title, so a missing entry fails the test at this
        // point.
        val position = (0 until dialog.listView.count).first { dialog.listView.adapter.getItem(it) == title }
        dialog.listView.performItemClick(null, position, position.toLong())
        waitFor { true }
    }

    /**
     * Searches depth-first and returns the first EditText in the view tree, or null when there is
     * none.
     */
    private fun findEditText(view: android.view.View): EditText? = view as? EditText
        ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findEditText(group.getChildAt(it)) } }

    private fun titles(): List<String> {
        waitFor { true }
        return sheet().menus.map { it.title }
    }

    @Test
    fun aMovieSheetPlaysInTheBuiltInPlayerWithResumeOrStartOver() {
        // Seeds a saved position of 60_000 of 120_000 for movie 501 before the sheet is built, so
        // the resume entries are expected to appear.
        io { component.database.watchStatusDao().insert(WatchStatus("movie", 501, 60_000, 120_000, 1)) }
        screen.showMovieMenu(movie(), true)
        assertTrue(titles().containsAll(listOf("Continue Watching", "Start Over")))
        choose("Continue Watching")
        assertEquals(R.id.moviePlayerFragment, navController.currentDestination?.id)
        assertEquals(501, navController.backStack.last().arguments!!.getInt("movie"))
        assertEquals(true, navController.backStack.last().arguments!!.getBoolean("resume"))
        assertEquals("The Long Road", io { component.database.historyDao().getAll() }.single().name)

        // Puts the controller back at the main fragment so the second choice navigates from the
        // same starting point.
        navController.setCurrentDestination(R.id.mainFragment)
        screen.showMovieMenu(movie(), true)
        choose("Start Over")
        assertEquals(false, navController.backStack.last().arguments!!.getBoolean("resume"))
    }

    @Test
    fun aTrailerMutesThePreviewUntilItClosesAndNoTrailerKeepsItsSound() {
        val volumes = mutableListOf<Float?>()
        ViewModelProvider(screen.requireActivity(), component.viewModelFactory)[MainViewModel::class.java].volume.observeForever { volumes += it }
        screen.showSeriesMenu(io { component.database.seriesDao().getSeries(701)!! }, true)
        choose("Watch Trailer")
        screen.showMovieMenu(io { component.database.movieDao().getMovie(502)!! }, true)
        choose("Watch Trailer")
        screen.showMovieMenu(movie(), true)
        choose("Watch Trailer")
        // Expects exactly two volume changes: 0 when the one trailer dialog opens and 100 after it
        // is dismissed. The first two choices are expected to add none.
        waitFor { volumes.isNotEmpty() }
        // single also asserts that only one trailer dialog opened out of the three choices.
        screen.childFragmentManager.fragments.filterIsInstance<dialogs.TrailerDialog>().single().dismiss()
        waitFor { volumes.size == 2 }
        assertEquals(listOf(0f, 100f), volumes)
    }

    @Test
    fun openWithAMissingPlayerSaysSo() {
        // The second player names a package that is not installed, so choosing it must show the
        // toast.
        component.settings.playerItems = listOf(PlayerDefaults.DEFAULT_PLAYER, PlayerItem(2, "Other Player", "com.example.none"))
        screen.showMovieMenu(movie(), true)
        choose("Open With")
        choose("Other Player")
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun favouritesReachTheServerAndTheSheetShowsTheOtherEntry() {
        // Reads the item ids stored under the demo key of the panel's favorites object.
        val favourites = { panel.data().getAsJsonObject("favorites").getAsJsonArray("demo").map { it.asJsonObject["item_id"].asInt } }
        screen.showMovieMenu(io { component.database.movieDao().getMovie(502)!! }, true)
        choose("Add to Favourites")
        waitFor { 502 in favourites() }
        waitFor { io { component.database.movieDao().getMovie(502)!! }.isFavourite }

        // Rebuilds the sheet from a fresh database read so its entries reflect the new favourite
        // flag.
        screen.showMovieMenu(io { component.database.movieDao().getMovie(502)!! }, true)
        assertTrue("Remove Favourite" in titles())
        choose("Remove Favourite")
        waitFor { 502 !in favourites() }
    }

    @Test
    fun sortOrderChangesTheContentsOrder() {
        // Loads series 701 with the default sort order, which is by episode number, so Arrival
        // comes before Storm.
        screen.detailViewModel.load(701)
        val titles = { (screen.mediaViewModel.content.value as List<*>).map { (it as Episode).title } }
        waitFor { titles() == listOf("Arrival", "Storm") }
        screen.showMovieMenu(movie(), true)
        choose("Sort Order")
        // Z To A sorts by descending title, and the new order is asserted right after the choice,
        // with no extra wait.
        choose("Z To A")
        assertEquals(listOf("Storm", "Arrival"), titles())
    }

    @Test
    fun aReportReachesTheServer() {
        screen.showMovieMenu(movie(), true)
        choose("Report")
        val report = screen.childFragmentManager.fragments.filterIsInstance<ReportDialog>().single()
        val dialog = report.dialog as AlertDialog
        // Finds the report text field by walking the dialog window's view tree.
        findEditText(dialog.window!!.decorView)!!.setText("No sound")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { panel.data().getAsJsonArray("reports").size() == 1 }
        val sent = panel.data().getAsJsonArray("reports")[0].asJsonObject
        assertEquals("movie", sent["type"].asString)
        assertEquals(501, sent["item_id"].asInt)
    }

    @Test
    fun aSeriesOpensItsSeasonsAndAnEpisodeGoesToTheSeriesPlayer() {
        screen.showSeriesMenu(io { component.database.seriesDao().getSeries(701)!! }, true)
        choose("Seasons & Episodes")
        // The navigation request pairs two panes: the seasons of series 701 as content and the
        // episodes screen as data.
        val request = ViewModelProvider(screen.requireActivity(), component.viewModelFactory)[MainViewModel::class.java].navigation.value!!
        assertEquals(SeasonsFragment::class.java, request.content.first)
        assertEquals(701, request.content.second!!.getInt("series"))
        assertEquals(EpisodesFragment::class.java, request.data.first)

        // Adding the seasons fragment with the request's arguments starts loading series 701,
        // after which the episode list is expected to hold two entries.
        screen.parentFragmentManager.beginTransaction().add(android.R.id.content, SeasonsFragment::class.java, request.content.second).commitNow()
        val list = screen.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.episode_list)!!
        waitFor { list.adapter!!.itemCount == 2 }
        // The list creates its children only after measure and layout, so getChildAt(1) needs this
        // call.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.getChildAt(1).performClick()
        assertEquals(R.id.seriesPlayerFragment, navController.currentDestination?.id)
        val args = navController.backStack.last().arguments!!
        // Clicking the second child sends index 1 together with the whole episode list, the order
        // the series player walks through.
        assertEquals(1, args.getInt("index"))
        assertEquals(listOf("Arrival", "Storm"), args.getParcelableArray("episodes")!!.map { (it as Episode).title })
    }
}
