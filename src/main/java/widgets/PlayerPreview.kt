/*
 * Inflates the overlay layout into this frame and gives each field a setter that writes straight
 * into its bound view. Times arrive already formatted and progress already computed; nothing here
 * derives them. The playing state only toggles the paused icon: PAUSED shows it, and PLAYING hides
 * it with GONE, which takes it out of the layout. The binding is public, so callers can also reach
 * the views directly.
 */
package widgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import coil.load
import com.welbera.androidiptv.databinding.PlayerPreviewBinding

/** The fullscreen overlay: the channel, its number and logo, the program and its times, the clock, playing or paused. */
class PlayerPreview(context: Context) : FrameLayout(context) {
    enum class PlayingState { PLAYING, PAUSED }

    val binding = PlayerPreviewBinding.inflate(LayoutInflater.from(context), this)

    fun setChannelName(name: String?) = binding.channelName.setText(name)
    fun setChannelNumber(number: String?) = binding.channelNumber.setText(number)
    fun setChannelLogo(logo: String?) = binding.channelLogo.load(logo)
    fun setProgramTitle(title: String?) = binding.programTitle.setText(title)
    fun setProgramDescription(description: String?) = binding.programDescription.setText(description)
    fun setProgramProgress(progress: Int) {
        binding.programProgress.progress = progress
    }
    fun setProgramStartTime(time: String) = binding.programStart.setText(time)
    fun setProgramEndTime(time: String) = binding.programEnd.setText(time)
    fun setCurrentTime(time: String) = binding.currentTime.setText(time)
    fun setPlayingState(state: PlayingState) {
        binding.pausedIcon.visibility = if (state == PlayingState.PAUSED) View.VISIBLE else View.GONE
    }
}
