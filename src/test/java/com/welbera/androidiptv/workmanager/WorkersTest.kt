/*
 * Runs each worker once through WorkManager's test builder, built with the app's worker factory.
 * Each test checks the Result together with what the worker left in the database, the settings and
 * the panel's stored data. run() waits on the future from startWork, so every assertion after it
 * sees finished work.
 */
package com.welbera.androidiptv.workmanager

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import app.data.PlayerDefaults
import com.welbera.dataprovider.models.Favorite
import com.welbera.dataprovider.models.WatchStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import testing.AppTest
import testing.io

class WorkersTest : AppTest() {

    /**
     * Reified so the worker class can be given as a type argument; get() blocks until the work
     * ends and returns its Result.
     */
    private inline fun <reified W : ListenableWorker> run(): ListenableWorker.Result =
        io { TestListenableWorkerBuilder<W>(app).setWorkerFactory(component.workerFactory).build().startWork().get() }

    @Test
    fun epgSyncStoresTheGuideOnceAndStampsTheUpdate() {
        assertEquals(ListenableWorker.Result.success(), run<SyncWorker>())
        // One sync must store five programs.
        assertEquals(5, io { component.database.programDao().count() })
        // epg_update holds the stamp written by a successful sync; any value above zero passes.
        val stamp = component.settings.preferences.get("epg_update").get(Long::class)!!
        assertTrue(stamp > 0)

        // A re-synced guide replaces its programs instead of adding twins.
        assertEquals(ListenableWorker.Result.success(), run<SyncWorker>())
        assertEquals(5, io { component.database.programDao().count() })
    }

    @Test
    fun epgSyncFailsForAWrongAccountAndKeepsTheLastUpdate() {
        // A wrong password must fail the sync and leave epg_update unset, since no sync has run
        // before in this test.
        component.settings.credentials = component.settings.credentials.copy(password = "wrong")
        assertEquals(ListenableWorker.Result.failure(), run<SyncWorker>())
        assertEquals(null, component.settings.preferences.get("epg_update").get(Long::class))
    }

    @Test
    fun favoritesGoToAndComeFromTheServer() {
        // The local series favorite 701 goes up; a movie favorite 501 must come down, leaving two
        // favorites locally and two in the panel's list for demo.
        io { component.database.favoriteDao().insertAll(listOf(Favorite("series", 701, 1))) }
        assertEquals(ListenableWorker.Result.success(), run<FavoriteWorker>())

        val local = io { component.database.favoriteDao().getAll() }.map { it.type to it.itemId }
        assertEquals(setOf("movie" to 501, "series" to 701), local.toSet())
        assertEquals(2, panel.data().getAsJsonObject("favorites").getAsJsonArray("demo").size())
    }

    @Test
    fun watchPositionsGoToTheServer() {
        // Movie 501 watched to 60,000 ms of 120,000; the panel must record item_id 501 and
        // position 60,000.
        io { component.database.watchStatusDao().insert(WatchStatus("movie", 501, 60_000, 120_000, 1)) }
        assertEquals(ListenableWorker.Result.success(), run<WatchStatusWorker>())
        val sent = panel.watchStatus("demo")[0].asJsonObject
        assertEquals(501, sent["item_id"].asInt)
        assertEquals(60_000L, sent["position"].asLong)
    }

    @Test
    fun externalPlayersAreFoundForThePickers() {
        val player = ComponentName("com.example.player", "com.example.player.PlayerActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(player)
        // Registers an activity that handles http video views, so the worker has one external
        // player to find.
        shadowOf(app.packageManager).addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_VIEW).apply {
            addDataScheme("http")
            addDataType("video/*")
        })
        assertEquals(ListenableWorker.Result.success(), run<ExternalPlayerWorker>())
        val items = component.settings.playerItems
        // The default player stays first, followed by only the registered package.
        assertEquals(PlayerDefaults.DEFAULT_PLAYER, items[0])
        assertEquals(listOf("com.example.player"), items.drop(1).map { it.packageName })
    }
}
