/*
 * Opens SearchFragment over the main screen after a playlist sync, then drives it by typing into
 * the search bar's input. The tests check the results adapter's snapshot, the details line, action
 * sheets and playback. search() waits until the snapshot's names and the laid-out rows both match
 * the expected names, so a test can use the rows straight after it. Playback is checked through
 * component.mediaPlayer and the activity-scoped MainViewModel, and one test points the live player
 * setting at a package that is not installed.
 */
package search

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.main.MainViewModel
import app.main.ScreenMode
import appinfo.ActionSheetDialog
import com.phtvqd.qd.R
import com.welbera.androidiptv.app.main.MainActivity
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.PlayerItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import testing.AppTest
import testing.io

@Config(qualifiers = "w960dp-h540dp-land-television")
class SearchFragmentTest : AppTest() {
    private lateinit var activity: MainActivity
    private lateinit var screen: SearchFragment
    private val results get() = screen.requireView().findViewById<RecyclerView>(R.id.results)!!
    /**
     * The snapshot may hold null entries, which is why names are read with a safe call.
     */
    private val adapter get() = results.adapter as ui.search.SearchResultAdapter
    private val line1 get() = screen.requireView().findViewById<TextView>(R.id.txt_line1)!!.text.toString()
    private val main get() = ViewModelProvider(activity, component.viewModelFactory)[MainViewModel::class.java]

    @Before
    fun openSearch() {
        syncPlaylist()
        // Stores the returned activity and fragment for the getters above.
        openOverMain(SearchFragment::class.java).let { (activity, screen) -> this.activity = activity; this.screen = screen }
    }

    /** Types [query] and waits for its results (names) to be listed. */
    private fun search(query: String, vararg names: String) {
        screen.requireView().findViewById<SearchBar>(R.id.search_bar)!!.input.setText(query)
        // Called with no names, it waits for an empty list.
        waitFor { adapter.snapshot().map { it?.name } == names.toList() && results.childCount == names.size }
    }

    private fun result(position: Int): View = results.layoutManager!!.findViewByPosition(position)!!

    @Test
    fun typingListsMatchingChannelsMoviesAndSeriesAndShortQueriesNothing() {
        search("News", "City News", "World News")
        // Kept so the test can check that a two-letter query leaves the earlier query's LiveData
        // with no observers.
        val first = ViewModelProvider(activity, component.viewModelFactory)[SearchViewModel::class.java].searchQuery
        search("Ne")
        assertEquals(false, first.hasObservers())
        search("Night", "Night Run")
        search("harb", "Harbour Town")

        // Adds 100 channels named Extra 001 to Extra 100, with ids 1001 to 1100.
        io { component.database.channelDao().insertAll((1..100).map { Channel(1000 + it, "Extra %03d".format(it), 100 + it) }) }
        screen.requireView().findViewById<SearchBar>(R.id.search_bar)!!.input.setText("Extra")
        // Only 90 results load at first; scrolling to position 89 must load the other ten, ending
        // with Extra 100.
        waitFor { adapter.itemCount == 90 }
        results.scrollToPosition(89)
        waitFor { adapter.itemCount == 100 && adapter.snapshot().last()?.name == "Extra 100" }
    }

    @Test
    fun focusingFillsTheDetailsAndClickingOpensTheSheet() {
        search("Night", "Night Run")
        result(0).requestFocus()
        waitFor { line1 == "Night Run" }
        result(0).performClick()
        waitFor { screen.childFragmentManager.fragments.any { it is ActionSheetDialog && it.title == "Night Run" } }

        search("City", "City News")
        result(0).requestFocus()
        // A live result must leave the details line empty rather than keep the movie's title.
        waitFor { line1.isEmpty() }
    }

    @Test
    fun aLiveResultIsSelectedThenPlaysFullscreenOrInTheExternalPlayer() {
        search("City", "City News")
        // The first click plays 102 in place; a second click on the playing result must switch the
        // screen mode to FULLSCREEN.
        result(0).performClick()
        waitFor { component.mediaPlayer.config?.url.orEmpty().endsWith("/102.ts") }
        result(0).performClick()
        waitFor { main.screenMode.value == ScreenMode.FULLSCREEN }

        // With the live player set to a package that is not installed and activity checks turned
        // on, a third click must end in the App not installed toast.
        component.settings.preferences.get("live_player").set(PlayerItem(2, "Other Player", "com.example.none"))
        shadowOf(app).checkActivities(true)
        result(0).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "App not installed" }
    }

    @Test
    fun openingSearchAgainLeavesThePlayingChannelAndShowsNoEarlierDetails() {
        search("Night", "Night Run")
        result(0).requestFocus()
        waitFor { line1 == "Night Run" }
        search("City", "City News")
        result(0).performClick()
        waitFor { component.mediaPlayer.config?.url.orEmpty().endsWith("/102.ts") }
        val playing = main.playbackState.value
        val host = screen.requireParentFragment()
        // Asks for SearchFragment again through the navigation LiveData; a new, resumed instance
        // must appear in the same host.
        main.navigation.value = navigation.NavRequest(null to null, SearchFragment::class.java to null, true)
        waitFor { host.childFragmentManager.fragments.any { it is SearchFragment && it !== screen && it.isResumed } }
        // The playback state must be the very same object, so reopening search did not replace the
        // playing channel.
        assertTrue(playing === main.playbackState.value)
        screen = host.childFragmentManager.fragments.last { it is SearchFragment } as SearchFragment
        // Runs the main looper one second on, so any delayed details update would land before the
        // line is checked to be empty.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals("", line1)
    }
}
