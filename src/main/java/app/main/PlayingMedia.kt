/*
 * Holds a playlist of integer ids and a mutable position. Its helpers return neighbouring indices,
 * or -1 at either end or for an empty list.
 */
package app.main

data class PlayingMedia(val playlist: List<Int>, var position: Int) {
    constructor(media: PlayingMedia) : this(media.playlist, media.position)

    fun currentItem() = if (playlist.isEmpty()) -1 else playlist[position]

    fun size() = playlist.size

    fun nextIndex() = if (position < size() - 1) position + 1 else -1

    fun previousIndex() = if (position > 0) position - 1 else -1
}
