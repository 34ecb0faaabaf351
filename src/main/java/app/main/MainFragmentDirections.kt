/*
 * Builds NavDirections for the four player destinations reached from the main screen. Each private
 * data class pairs a navigation action id with a freshly built Bundle whose keys the target
 * destination reads. Callers can only get these through the companion factory methods, because the
 * constructor and every action class are private.
 */
package app.main

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.welbera.dataprovider.models.Catchup
import com.welbera.dataprovider.models.Episode
import com.phtvqd.qd.R
import java.io.Serializable

class MainFragmentDirections private constructor() {
    private data class ActionMainFragmentToSeriesPlayerFragment(
        val episodes: Array<Episode>,
        val index: Int,
        val resume: Boolean
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_mainFragment_to_seriesPlayerFragment

        @Suppress("UNCHECKED_CAST")
        override fun getArguments(): Bundle {
            val result = Bundle()
            // Kotlin arrays are JVM arrays, so this cast is checked at runtime: it throws
            // ClassCastException here unless Episode implements Parcelable.
            result.putParcelableArray("episodes", this.episodes as Array<Parcelable>)
            result.putInt("index", this.index)
            result.putBoolean("resume", this.resume)
            return result
        }
    }

    /**
     * These defaults match those of moviePlayer. For example, moviePlayer() produces a bundle with
     * movie=-1 and resume=true.
     */
    private data class ActionMainFragmentToMoviePlayerFragment(
        val movie: Int = -1,
        val resume: Boolean = true
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_mainFragment_to_moviePlayerFragment

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putInt("movie", this.movie)
            result.putBoolean("resume", this.resume)
            return result
        }
    }

    private data class ActionMainFragmentToLocalPlayerFragment(
        val path: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_mainFragment_to_localPlayerFragment

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("path", this.path)
            return result
        }
    }

    private data class ActionMainFragmentToCatchupPlayerFragment(
        val catchup: Catchup,
        val channel: Int
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_mainFragment_to_catchupPlayerFragment

        override fun getArguments(): Bundle {
            val result = Bundle()
            // The type check runs each time arguments are built. Parcelable is tested first, so a
            // Catchup that implements both interfaces is stored as Parcelable. The receiving side
            // must read it back with the matching getter.
            if (Parcelable::class.java.isAssignableFrom(Catchup::class.java)) {
                result.putParcelable("catchup", this.catchup as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(Catchup::class.java)) {
                result.putSerializable("catchup", this.catchup as Serializable)
            } else {
                // The failure is raised only when navigation asks for the arguments, not when
                // catchupPlayer creates the direction.
                throw UnsupportedOperationException(
                        Catchup::class.java.name +
                                " must implement Parcelable or Serializable or must" +
                                " be an Enum."
                )
            }

            result.putInt("channel", this.channel)
            return result
        }
    }

    /**
     * The factories return the NavDirections interface, which keeps the concrete action classes
     * hidden from callers.
     */
    companion object {
        fun seriesPlayer(
            episodes: Array<Episode>,
            index: Int,
            resume: Boolean
        ): NavDirections = ActionMainFragmentToSeriesPlayerFragment(episodes, index, resume)

        fun moviePlayer(movie: Int = -1, resume: Boolean = true): NavDirections =
                ActionMainFragmentToMoviePlayerFragment(movie, resume)

        fun localPlayer(path: String): NavDirections = ActionMainFragmentToLocalPlayerFragment(path)

        fun catchupPlayer(catchup: Catchup, channel: Int): NavDirections =
                ActionMainFragmentToCatchupPlayerFragment(catchup, channel)
    }
}
