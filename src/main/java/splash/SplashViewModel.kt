package splash

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.lifecycle.ViewModel
import androidx.navigation.fragment.findNavController
import app.storage.AppSettings
import com.phtvqd.qd.R
import com.welbera.androidiptv.splash.SplashFragment

class SplashViewModel(@JvmField val repository: AppSettings) : ViewModel()

/** The intro has ended: on to login. */
class VideoCompletionListener(private val fragment: SplashFragment) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer?) {
        fragment.findNavController().navigate(R.id.action_splashFragment_to_authFragment)
    }
}

/** The intro can't play: stop it and go on to login, without the video view's error dialog. */
class VideoErrorListener(private val videoView: VideoView, private val fragment: SplashFragment) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer?, what: Int, extra: Int): Boolean {
        videoView.stopPlayback()
        fragment.findNavController().navigate(R.id.action_splashFragment_to_authFragment)
        return true
    }
}
