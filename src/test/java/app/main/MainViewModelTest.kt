/*
 * Checks MainViewModel's playlist sync, its stale-sync check, reloads on pushes and channel
 * stepping; the view model comes from the component's factory, and results are read from the
 * database, settings and LiveData. syncEvents records every syncStatus value, so a test can wait
 * for the start and end events of a sync.
 */
package app.main

import com.welbera.dataprovider.models.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testing.AppTest
import testing.io

class MainViewModelTest : AppTest() {
    /**
     * Made lazily by the factory without an owner; JUnit builds a new test instance per test, so
     * each test gets its own view model on first use.
     */
    private val viewModel by lazy { component.viewModelFactory.create(MainViewModel::class.java) }

    /**
     * The observer is never removed, and the returned list grows with each value; it is called
     * before the sync starts, because a later observer would only receive the latest value.
     */
    private fun syncEvents(): MutableList<ProgressEvent?> =
        mutableListOf<ProgressEvent?>().also { events -> viewModel.syncStatus.observeForever { events.add(it) } }

    @Test
    fun forceSyncFillsTheDatabaseAndDropsWhatTheServerNoLongerLists() {
        // A channel the server does not list, inserted first so the sync has to delete it.
        io { component.database.channelDao().insertAll(listOf(Channel(999, "Gone"))) }
        val events = syncEvents()
        viewModel.forceSyncPlaylist()
        // Two events: the loading event when the sync starts and the result when it ends.
        waitFor { events.size == 2 }

        assertEquals(ProgressEvent(true, "Loading Data, Please wait.."), events[0])
        assertEquals(ProgressEvent(false, "Data updated successfully"), events[1])
        // Channel 999 is gone and the four listed channels remain; the ids are sorted because the
        // order getIds returns is not asserted.
        assertEquals(listOf(101, 102, 103, 201), io { component.database.channelDao().getIds() }.sorted())
        assertEquals(listOf(501, 502), io { component.database.movieDao().getIds() }.sorted())
        assertEquals(listOf(701), io { component.database.seriesDao().getIds() })
        // Category 10 is the only category of type movie.
        assertEquals(listOf(10), io { component.database.categoryDao().getIds("movie") })
        assertTrue(component.settings.lastPlaylistSync > 0)
    }

    @Test
    fun aFailedSectionSaysSoAndLeavesTheSyncStale() {
        // Removing the movies section from the panel's data makes that section fail.
        panel.data().remove("movies")
        val events = syncEvents()
        viewModel.forceSyncPlaylist()
        waitFor { events.size == 2 }

        assertEquals(ProgressEvent(false, "Some of the data couldn't be updated"), events[1])
        // The channels still arrive (4 ids), so the other sections are saved even though one
        // failed.
        assertEquals(4, io { component.database.channelDao().getIds() }.size)
        // lastPlaylistSync stays at 0, its starting value, so the sync counts as stale and
        // syncIfStale will run it again.
        assertEquals(0L, component.settings.lastPlaylistSync)
    }

    @Test
    fun syncIfStaleSyncsOnlyAnOldPlaylist() {
        val events = syncEvents()
        component.settings.lastPlaylistSync = System.currentTimeMillis()
        viewModel.syncIfStale()
        // Checked at once, with no wait: a sync stamped now is fresh, so syncIfStale emits
        // nothing.
        assertTrue(events.isEmpty())

        // 61 × 60_000 = 3_660_000 ms, a timestamp 61 minutes old, counts as stale and starts a
        // sync.
        component.settings.lastPlaylistSync = System.currentTimeMillis() - 61 * 60_000L
        viewModel.syncIfStale()
        waitFor { events.size == 2 }
        assertEquals("Data updated successfully", events[1]?.message)
    }

    @Test
    fun aPushOnTheUsersTopicReachesReloadEvent() {
        viewModel.startObserving()
        var reloads = 0
        viewModel.reloadEvent.observeForever { reloads++ }
        // A push to another topic comes first; the counter is only read after the pushes to demo
        // below.
        panel.push("someone.else", "Hello", "Not for demo")
        waitFor {
            // The push to demo is sent again on every poll until a reload is counted.
            panel.push("demo", "New message", "Your provider wrote")
            reloads > 0
        }
    }

    @Test
    fun playbackFollowsThePlaylistAndTheCurrentProgram() {
        val events = syncEvents()
        viewModel.forceSyncPlaylist()
        waitFor { events.size == 2 }
        // Programs are synced after the playlist, so program can resolve each channel's current
        // show.
        io { component.syncRepository.syncPrograms { } }
        var change: ChannelChange? = null
        viewModel.channelChange.observeForever { change = it }
        // program.value is read below, so an empty observer keeps that LiveData active while the
        // test runs.
        viewModel.program.observeForever { }

        // A single channel before any playlist, then a category's playlist.
        viewModel.switchPlaylist(201, -1000)
        // Channel 201 plays alone, and its current program is Match Day.
        waitFor { viewModel.program.value?.title == "Match Day" }
        viewModel.switchPlaylist(102, 1)
        // With category 1, the playlist becomes that category's channels 101, 102 and 103, placed
        // on 102 at index 1.
        waitFor { viewModel.playbackState.value?.playlist == listOf(101, 102, 103) }
        assertEquals(1, viewModel.playbackState.value!!.position)
        waitFor { viewModel.program.value?.title == "City Hall Live" }

        viewModel.nextChannel()
        assertEquals(2, viewModel.playbackState.value!!.position)
        assertEquals(ChannelChange.NEXT, change)
        // Channel 103 has no current program, so program becomes null.
        waitFor { viewModel.program.value == null }
        viewModel.nextChannel()
        // At the last index, nextChannel leaves the position at 2.
        assertEquals(2, viewModel.playbackState.value!!.position)

        viewModel.previousChannel()
        waitFor { viewModel.program.value?.title == "City Hall Live" }
        viewModel.previousChannel()
        // Stepping back twice ends at index 0, channel 101, whose program is World Today.
        assertEquals(0, viewModel.playbackState.value!!.position)
        assertEquals(ChannelChange.PREVIOUS, change)
        waitFor { viewModel.program.value?.title == "World Today" }

        // One channel alone, then the same category again: its playlist comes back.
        viewModel.playFromIndex(201)
        waitFor { viewModel.program.value?.title == "Match Day" }
        viewModel.switchPlaylist(103, 1)
        waitFor { viewModel.playbackState.value?.playlist == listOf(101, 102, 103) }
        // After playFromIndex(201), the same category brings its list back, this time placed on
        // 103 at index 2.
        assertEquals(2, viewModel.playbackState.value!!.position)
        waitFor { viewModel.program.value == null }
    }
}
