/*
 * Plays a path passed in the fragment's arguments with the base player, and shows the file's name
 * in the toolbar.
 */
package localplayer

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.storage.getAppComponent
import baseplayer.BasePlayerFragment
import baseplayer.BasePlayerViewModel
import com.phtvqd.qd.R
import playback.PlayRequest
import java.io.File

/** Plays a file of the device, such as a recording. */
class LocalPlayerFragment : BasePlayerFragment() {
    private val playerViewModel by viewModels<BasePlayerViewModel> { viewModelFactory }

    override fun getViewModel() = playerViewModel

    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        // Injection runs in onAttach, before the viewModels delegate first reads viewModelFactory.
        getAppComponent(this).inject(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing "path" argument throws here.
        val path = requireArguments().getString("path")!!
        toolbar.setTitle(File(path).name)
        getPlayer().play(PlayRequest().apply { url = path; title = getString(R.string.app_name) })
    }
}
