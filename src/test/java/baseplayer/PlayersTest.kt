/*
 * Opens each player screen through a route of MainFragment and checks what it plays and saves.
 * Movies resume or start over and record their watch status and history, series go on to the next
 * episode, and catchup and local files build their URLs. ShadowMediaPlayer's media info sets each
 * stream's duration and whether it ever prepares, and url() reads the address the player was
 * given.
 */
package baseplayer

import androidx.navigation.fragment.NavHostFragment
import app.main.MainFragmentDirections
import com.phtvqd.qd.R
import com.welbera.dataprovider.models.Catchup
import com.welbera.dataprovider.models.WatchStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import testing.AppTest
import testing.io

@Config(qualifiers = "w960dp-h540dp-land-television")
class PlayersTest : AppTest() {

    /** The player screen a route of the main screen opens. */
    private fun open(directions: androidx.navigation.NavDirections): BasePlayerFragment {
        syncPlaylist()
        val activity = startApp()
        // The playlist is synced and the app started before the route is navigated on the
        // activity's NavController.
        navController(activity).navigate(directions)
        lateinit var screen: BasePlayerFragment
        waitFor {
            val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            (host.childFragmentManager.primaryNavigationFragment as? BasePlayerFragment)?.also { screen = it }?.isResumed == true
        }
        return screen
    }

    /**
     * Empty when the player has no config yet, so the endsWith and contains checks fail until it
     * has one.
     */
    private fun BasePlayerFragment.url() = player!!.mediaPlayer.config?.url.orEmpty()

    @Test
    fun aMovieResumesFromItsSavedPositionAndSavesHistoryAndPosition() {
        // A saved status for movie 501: position 60_000 and duration 120_000, last updated at 1.
        io { component.database.watchStatusDao().insert(WatchStatus("movie", 501, 60_000, 120_000, 1)) }
        // MediaInfo(600_000, 0) describes a 600 s stream that prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        // true asks for a resume; startOverPlaysFromTheBeginning passes false.
        val screen = open(MainFragmentDirections.moviePlayer(501, true))
        waitFor { screen.url().endsWith("/movie/demo/demo123/501.mp4") && screen.player!!.mediaPlayer.isPlaying }
        // Playback resumed at or after the saved 60_000 ms.
        assertTrue(screen.player!!.position >= 60_000)
        // Opening the movie adds it to history under its name.
        assertEquals("The Long Road", io { component.database.historyDao().getAll() }.single().name)
        // Marked as being watched from where it resumed, keeping the duration the panel is sent.
        waitFor { io { component.database.watchStatusDao().getAll() }.single().updatedAt > 1 }
        assertEquals(120_000L, io { component.database.watchStatusDao().getAll() }.single().duration)
    }

    @Test
    fun theProgressTaskSavesWhereTheMovieIsFromTheMainThread() {
        val screen = open(MainFragmentDirections.moviePlayer(501, false)) as com.welbera.androidiptv.player.movies.MoviePlayerFragment
        waitFor { screen.player!!.position > 0 }
        // Waits until playback has moved, then pauses 200 ms before taking the snapshot of the
        // saved rows.
        Thread.sleep(200)
        val saved = io { component.database.watchStatusDao().getAll() }
        // ProgressTask runs on a separate thread that is joined; right after, the rows still equal
        // the snapshot, and they change only in the wait that follows.
        kotlin.concurrent.thread { movieplayer.ProgressTask(screen).run() }.join()
        Thread.sleep(200)
        assertEquals(saved, io { component.database.watchStatusDao().getAll() })
        waitFor { io { component.database.watchStatusDao().getAll() } != saved }
    }

    @Test
    fun nothingIsSavedBeforeTheStreamIsPrepared() {
        io { component.database.watchStatusDao().insert(WatchStatus("movie", 501, 60_000, 120_000, 1)) }
        // The stream is never prepared: the player knows only the resume point.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, -1) }
        val screen = open(MainFragmentDirections.moviePlayer(501, true)) as com.welbera.androidiptv.player.movies.MoviePlayerFragment
        // Unprepared, the player reports exactly the resume point.
        waitFor { screen.player!!.position == 60_000L }
        // The task runs here on the test thread; afterwards the only row keeps duration 120_000.
        movieplayer.ProgressTask(screen).run()
        waitFor { true }
        Thread.sleep(300)
        assertEquals(listOf(120_000L), io { component.database.watchStatusDao().getAll() }.map { it.duration })
    }

    @Test
    fun startOverPlaysFromTheBeginning() {
        io { component.database.watchStatusDao().insert(WatchStatus("movie", 501, 60_000, 120_000, 1)) }
        val screen = open(MainFragmentDirections.moviePlayer(501, false))
        waitFor { screen.player!!.mediaPlayer.isPlaying }
        // With false, playback starts before the saved 60_000 ms.
        assertTrue(screen.player!!.position < 60_000)
    }

    @Test
    fun anEpisodePlaysAndTheNextFollows() {
        // Each episode lasts 1 s, so the first one ends quickly and the next one starts.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        // The episodes of series 701 come from the API and go into the route as an array, starting
        // at index 0.
        val episodes = io { component.api.getEpisodes(701).body()!! }.toTypedArray()
        val screen = open(MainFragmentDirections.seriesPlayer(episodes, 0, false))
        waitFor { screen.url().endsWith("/series/demo/demo123/7011.mp4") }
        waitFor { screen.url().endsWith("/series/demo/demo123/7012.mp4") }
        // History holds a single entry, Harbour Town, after both episodes.
        waitFor { io { component.database.historyDao().getAll() }.map { it.name } == listOf("Harbour Town") }
    }

    @Test
    fun aCatchupItemPlaysItsArchive() {
        val start = 1_797_426_000_000L
        val screen = open(MainFragmentDirections.catchupPlayer(Catchup("Morning Report", 101, start, 60), 101))
        // The catchup's 60 appears as a path segment of the timeshift URL, and channel 101 ends
        // it.
        waitFor { screen.url().contains("/timeshift/demo/demo123/60/") }
        assertTrue(screen.url().endsWith("/101.ts"))
    }

    @Test
    fun leavingTheCatchupPlayerWithinItsDelayedStartIsQuiet() {
        val screen = open(MainFragmentDirections.catchupPlayer(Catchup("Morning Report", 101, 1_797_426_000_000L, 60), 101))
        navController(screen.requireActivity() as androidx.appcompat.app.AppCompatActivity).popBackStack()
        // Its start, posted for 3 s after the view was made, does not run once the view is gone.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))
        assertEquals(null, screen.view)
    }

    @Test
    fun aLocalFilePlays() {
        val screen = open(MainFragmentDirections.localPlayer("/recordings/match.ts"))
        // A local path is used as the URL exactly as given.
        waitFor { screen.url() == "/recordings/match.ts" }
    }
}
