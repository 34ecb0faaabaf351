/*
 * Formats millisecond times as clock strings.
 */
@file:JvmName("EpisodeFormatter")

package format

import com.welbera.dataprovider.models.Episode
import java.util.Locale

/** A position in milliseconds as h:mm:ss or m:ss. */
fun formatPosition(millis: Long): String {
    val seconds = millis / 1000
    // For example, 3725000 ms is 3725 s and shows as 1:02:05, while 125000 ms shows as 2:05;
    // leftover milliseconds are dropped.
    return if (seconds >= 3600) String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    else String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
}

fun formatDuration(episode: Episode) = formatPosition((episode.info?.durationSecs ?: 0) * 1000)
