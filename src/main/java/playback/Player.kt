package playback

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import player.MediaConfig
import player.MediaPlayer
import player.PlayerView

/** What a player screen plays: a stream or file and its title. */
class PlayRequest {
    @JvmField
    var url: String = ""

    @JvmField
    var title: String = ""
}

/** A player screen's player: the project's media player, playing at once, with sound. */
class Player(context: Context) {
    val mediaPlayer = MediaPlayer(context)
    val position get() = mediaPlayer.position
    val duration get() = mediaPlayer.duration

    fun attach(view: PlayerView, scope: CoroutineScope) {
        mediaPlayer.setView(view)
        mediaPlayer.attach(scope)
    }

    fun play(request: PlayRequest) {
        mediaPlayer.load(MediaConfig().setChannel(request.url).setTitle(request.title).setAutoPlay(true).setKeepScreenOn(true))
        mediaPlayer.play()
    }

    fun seekTo(position: Long) = mediaPlayer.seekTo(position)

    fun setOnCompletion(action: () -> Unit) {
        mediaPlayer.onCompletion = action
    }

    fun release() = mediaPlayer.release()
}
