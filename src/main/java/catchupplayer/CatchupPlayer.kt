/*
 * The view model and navigation arguments for the catch-up player. The view model reuses the base
 * player state and adds the catch-up item being played.
 */
package catchupplayer

import android.os.Bundle
import androidx.navigation.NavArgs
import app.storage.AppSettings
import baseplayer.BasePlayerViewModel
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.Catchup
import kotlinx.coroutines.CoroutineExceptionHandler

class CatchupPlayerViewModel(settings: AppSettings, database: DPDatabase, errorHandler: CoroutineExceptionHandler) :
    BasePlayerViewModel(settings, database, errorHandler) {
    /**
     * Starts as null and is assigned from outside.
     */
    @JvmField
    var catchup: Catchup? = null
}

/** The catch-up player's arguments, under the keys MainFragmentDirections.catchupPlayer sends. */
class CatchupPlayerArgs(@JvmField val catchup: Catchup, @JvmField val channel: Int, @JvmField val streamOption: String = "ts") : NavArgs {
    companion object {
        /**
         * Throws if the "catchup" parcelable is absent. A missing "channel" reads as 0, and
         * streamOption always takes its default "ts" here.
         */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle) = CatchupPlayerArgs(bundle.getParcelable("catchup")!!, bundle.getInt("channel"))
    }
}
