/*
 * Unit tests for PlayingMedia, a list of item ids with a mutable position: stepping returns -1
 * past either end or on an empty list, and the copy constructor keeps the same list object while
 * each position moves on its own.
 */
package app.main

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class PlayingMediaTest {

    @Test
    fun stepsStopAtTheEndsOfThePlaylist() {
        val media = PlayingMedia(listOf(10, 20, 30), 0)
        assertEquals(10, media.currentItem())
        assertEquals(1, media.nextIndex())
        assertEquals(-1, media.previousIndex())

        media.position = 2
        assertEquals(30, media.currentItem())
        assertEquals(-1, media.nextIndex())
        assertEquals(1, media.previousIndex())
    }

    @Test
    fun emptyPlaylistHasNoCurrentItem() {
        val media = PlayingMedia(emptyList(), 0)
        assertEquals(-1, media.currentItem())
        assertEquals(-1, media.nextIndex())
        assertEquals(-1, media.previousIndex())
    }

    @Test
    fun copySharesThePlaylistButNotThePosition() {
        val media = PlayingMedia(listOf(1, 2), 0)
        val copy = PlayingMedia(media)
        copy.position = 1
        // assertSame checks identity: the copy holds the very same list, not a duplicate.
        assertSame(media.playlist, copy.playlist)
        assertEquals(0, media.position)
    }
}
