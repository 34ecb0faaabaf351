package common

import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** Keeps the screen on while a top-level screen is resumed, so playback is not blanked. */
class ScreenModeListener : FragmentManager.FragmentLifecycleCallbacks() {
    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        f.requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
        f.requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
