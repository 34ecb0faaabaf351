/*
 * Small callable objects that a details fragment hands to coroutines or dialogs. One fetches and
 * shows a trailer, and one restores the volume when the trailer closes. Two others send a report
 * for a movie or a series and confirm it with a toast. Each works through the fragment's
 * mediaViewModel or mainViewModel.
 */
package app.details

import android.widget.Toast
import com.welbera.dataprovider.models.MovieResult
import com.welbera.dataprovider.models.SeriesResult
import dialogs.TrailerDialog
import kotlinx.coroutines.CoroutineScope

/** Fetches the movie's trailer and plays it, with the preview muted as for series. */
class MovieTrailerJob(private val fragment: BaseDetailsFragment, private val movie: MovieResult) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // getTrailer gives null when the response has no trailer. In that case no dialog is shown
        // and the volume is left as it was.
        fragment.mediaViewModel.getTrailer(movie.streamId)?.let {
            // The dialog receives the dismiss listener that later undoes the volume change made
            // just below.
            TrailerDialog(it, TrailerDismissListener(fragment)).show(fragment.childFragmentManager, null)
            fragment.mainViewModel.volume.value = 0f
        }
    }
}

/** The trailer has closed: the preview's sound comes back, on its 0 to 100 scale. */
class TrailerDismissListener(private val fragment: BaseDetailsFragment) : () -> Unit {
    override fun invoke() {
        fragment.mainViewModel.volume.value = 100f
    }
}

class MovieReportListener(private val fragment: BaseDetailsFragment, private val movie: MovieResult) : (String) -> Unit {
    override fun invoke(message: String) {
        // report only launches a coroutine and returns, so the toast shows before the request
        // ends, whatever its outcome.
        fragment.mediaViewModel.report("movie", movie.streamId, message)
        Toast.makeText(fragment.requireContext(), "Reported successfully", Toast.LENGTH_SHORT).show()
    }
}

class SeriesReportListener(private val fragment: BaseDetailsFragment, private val series: SeriesResult) : (String) -> Unit {
    override fun invoke(message: String) {
        // Series are reported by seriesId under the type "series".
        fragment.mediaViewModel.report("series", series.seriesId, message)
        Toast.makeText(fragment.requireContext(), "Reported successfully", Toast.LENGTH_SHORT).show()
    }
}
