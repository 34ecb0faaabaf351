/*
 * Wraps Android's MediaPlayer with a config object, a view to draw into and a coroutine scope for
 * delayed starts. load() releases any previous player, builds a new one for the config's URL and
 * binds it to the view's surface if that surface is ready. play() then prepares it asynchronously
 * after the config's delay. On preparation, the callback applies a pending seek, starts playback
 * if autoplay is set and runs a one-shot action. attach() must come before play(), since without a
 * scope nothing is launched.
 */
package player

import android.content.Context
import android.media.AudioAttributes
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** What to play and how: the stream, autoplay after a delay, muted start, looping. */
class MediaConfig {
    /**
     * load() parses this as a URI, so it must be set before load.
     */
    var url: String? = null
    var autoPlay = false
    /**
     * Milliseconds play() waits before preparing.
     */
    var delay = 0L
    var muted = false
    var timeout = 0L
    var keepScreenOn = false
    var loop = false
    var title: String? = null

    fun setChannel(url: String) = apply { this.url = url }
    fun setAutoPlay(autoPlay: Boolean) = apply { this.autoPlay = autoPlay }
    fun setDelay(delay: Long) = apply { this.delay = delay }
    fun setMuted(muted: Boolean) = apply { this.muted = muted }
    fun setTimeout(timeout: Long) = apply { this.timeout = timeout }
    fun setKeepScreenOn(keepScreenOn: Boolean) = apply { this.keepScreenOn = keepScreenOn }
    fun setLoop(loop: Boolean) = apply { this.loop = loop }
    fun setTitle(title: String) = apply { this.title = title }
}

/** The project's player: Android's media player on the preview's surface; usable again after release. */
class MediaPlayer(private val context: Context) {
    private var player: android.media.MediaPlayer? = null
    private var view: PlayerView? = null
    private var scope: CoroutineScope? = null
    private var start: Job? = null
    /**
     * The last volume set, from 0 to 100. It is kept across loads, so a muted config does not
     * overwrite it.
     */
    private var volume = 100f
    var config: MediaConfig? = null
        private set

    val isPlaying: Boolean get() = player?.isPlaying == true

    fun attach(scope: CoroutineScope) {
        this.scope = scope
    }

    fun setView(view: PlayerView) {
        this.view = view
        // Keeps the player in step with the surface: the display is attached when the surface
        // appears and detached before it goes away.
        view.surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = player?.setDisplay(holder) ?: Unit
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) = player?.setDisplay(null) ?: Unit
        })
    }

    fun load(config: MediaConfig) {
        // release() also clears pendingSeek, so a seek must be requested after load() for the
        // stream to start there.
        release()
        // Taken before the new player is built, so a whenPlaying action belongs to this load only
        // and later loads do not run it again.
        val onStart = nextStart.also { nextStart = null }
        this.config = config
        view?.keepScreenOn = config.keepScreenOn
        player = android.media.MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
            setDataSource(context, android.net.Uri.parse(config.url))
            isLooping = config.loop
            // Binds at once only when the surface already exists; otherwise surfaceCreated binds
            // it later.
            view?.surface?.holder?.takeIf { it.surface?.isValid == true }?.let { setDisplay(it) }
            setOnPreparedListener {
                // From here on, position and duration come from the player instead of pendingSeek
                // and 0.
                prepared = true
                // For example, seekTo(90000) before preparation makes the stream start at 1:30.
                if (pendingSeek > 0) it.seekTo(pendingSeek.toInt())
                if (config.autoPlay) it.start()
                onStart?.invoke()
            }
            setOnCompletionListener { onCompletion?.invoke() }
        }
        // A muted config plays at 0 without changing the stored volume.
        applyVolume(if (config.muted) 0f else volume)
    }

    private var prepared = false
    private var pendingSeek = 0L

    private var nextStart: (() -> Unit)? = null

    /** Runs [action] once, when the next stream loaded after this call is prepared and playing. */
    fun whenPlaying(action: () -> Unit) {
        // A second call before the next load replaces the first action.
        nextStart = action
    }

    /** Runs when the stream has played to its end. */
    var onCompletion: (() -> Unit)? = null

    /** Where playback is, in milliseconds. */
    val position: Long get() = if (prepared) player?.currentPosition?.toLong() ?: 0 else pendingSeek
    /**
     * Stays 0 until the stream is prepared, even when a seek was requested.
     */
    val duration: Long get() = if (prepared) player?.duration?.toLong() ?: 0 else 0

    /** Moves playback to [position] ms; before the stream is prepared, it starts there. */
    fun seekTo(position: Long) {
        // Stored either way; before preparation, it is what position reports.
        pendingSeek = position
        if (prepared) player?.seekTo(position.toInt())
    }

    /** Prepares and starts the loaded stream, after the config's delay. */
    fun play() {
        val player = player ?: return
        // Cancelling the older start job means only the latest play() call prepares the stream.
        start?.cancel()
        // With no attached scope, the launch never happens and the stream is never prepared.
        start = scope?.launch {
            delay(config?.delay ?: 0)
            try {
                // prepareAsync throws IllegalStateException on a player that is already prepared
                // or started. start() is then tried instead, for example when play() follows a
                // pause.
                player.prepareAsync()
            } catch (e: IllegalStateException) {
                player.start()
            }
        }
    }

    /**
     * Only a playing player is paused, so calling this while paused or unprepared does nothing.
     */
    fun pause() = player?.takeIf { it.isPlaying }?.pause() ?: Unit

    fun stop() {
        // Cancelling the start job also stops a delayed prepare that has not run yet.
        start?.cancel()
        player?.takeIf { it.isPlaying }?.stop()
    }

    fun release() {
        start?.cancel()
        // After this, play() does nothing until load() builds a new player.
        player?.release()
        player = null
        prepared = false
        pendingSeek = 0
    }

    /** 0 to 100. */
    fun setVolume(volume: Float) {
        this.volume = volume
        applyVolume(volume)
    }

    /**
     * Android's player takes gain from 0 to 1, so 50 here becomes 0.5 on both channels.
     */
    private fun applyVolume(volume: Float) = player?.setVolume(volume / 100f, volume / 100f) ?: Unit
}

/** The video surface of the preview, with the fullscreen overlay on top while it is shown. */
class PlayerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * The surface is added first, so a controller added later is drawn above it.
     */
    val surface = SurfaceView(context).also { addView(it) }
    private var controller: View? = null

    fun setController(controller: View) {
        // Removes the previous controller, so at most one is attached.
        hideController()
        this.controller = controller
        (controller.parent as? FrameLayout)?.removeView(controller)
        // Detached first from a FrameLayout parent, since addView throws for a view that already
        // has a parent.
        addView(controller)
    }

    fun hideController() {
        controller?.let { removeView(it) }
        controller = null
    }
}
