/*
 * Runs the main TV screen: a sidebar of options, two child-fragment slots for navigation, a clock,
 * a sync progress overlay and a player preview that can grow to fill the screen. Most behavior
 * comes from LiveData in the activity-scoped MainViewModel and SearchViewModel; each observer
 * registered in onViewCreated hands its value to one private handler that edits the binding or
 * drives the injected MediaPlayer. Screen mode decides whether the preview is pinned to its anchor
 * or stretched over the parent, and the backdrop, sidebar and back-press logic all check that
 * mode. Injection in onAttach must come before onCreate, which installs the child FragmentFactory
 * before child fragments are restored. Playback is stopped and released in onPause and rebuilt in
 * onResume from the last playback state.
 */
package com.welbera.androidiptv.main

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentFactory
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.transition.TransitionManager
import base.BaseFragment
import channels.ChannelsFragment
import coil.load
import com.welbera.androidiptv.databinding.FragmentMainBinding
import com.welbera.androidiptv.main.home.HomeFragment
import com.welbera.dataprovider.models.Program
import com.welbera.dataprovider.models.UserConfig
import com.phtvqd.qd.R
import common.Backdrop
import common.MaskTransformation
import common.appComponent
import common.isDescendantOf
import com.welbera.androidiptv.utils.viewBinding
import datetime.formatTime
import datetime.progressOf
import dialogs.ConfirmDialog
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.main.MainViewModel
import mainscreen.OptionsAdapter
import app.main.PlayingMedia
import app.main.ProgressEvent
import app.main.ScreenMode
import navigation.NavRequest
import app.data.ChannelOption
import player.MediaConfig
import player.MediaPlayer
import search.SearchViewModel
import widgets.PlayerPreview

open class MainFragment : BaseFragment() {
    private val binding by viewBinding(FragmentMainBinding::bind)
    @Inject
    lateinit var mediaPlayer: MediaPlayer
    @Inject
    lateinit var fragmentFactory: FragmentFactory
    @Inject
    lateinit var optionsAdapter: OptionsAdapter
    /**
     * Scoped to the activity, so navigation, playbackState and the other LiveData outlive this
     * fragment's view and are shared with other fragments in the same activity.
     */
    private val viewModel by activityViewModels<MainViewModel> { viewModelFactory }
    private val searchViewModel by activityViewModels<SearchViewModel> { viewModelFactory }
    /**
     * Registered in onCreate with this fragment as lifecycle owner, so the dispatcher only runs it
     * while the fragment is at least started.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback
    /**
     * Built on first access, which needs an attached fragment because requireContext throws
     * otherwise.
     */
    private val playerPreview by lazy { PlayerPreview(requireContext()) }

    /**
     * A null event is ignored; show=true fills and shows the overlay, while show=false hides it
     * and shows the same event's message as a long toast.
     */
    private fun updateProgress(binding: FragmentMainBinding, progress: ProgressEvent?) {
        progress ?: return

        if (progress.show) {
            binding.progressText.text = progress.message
            binding.progressLayout.visibility = View.VISIBLE
        } else {
            binding.progressLayout.visibility = View.GONE
            Toast.makeText(
                requireContext(),
                progress.message,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun updateBackdrop(
        binding: FragmentMainBinding,
        backdrop: Backdrop?
    ) {
        // In fullscreen a non-null backdrop is not drawn. A null one always resets the
        // background and backdrop.
        if (viewModel.screenMode.value != ScreenMode.FULLSCREEN
            || backdrop == null) {
            // Runs before the backdrop view is updated; as the backdrop observer it sees the new
            // value in viewModel.backdrop, which decides whether loadBackground applies the mask.
            loadBackground()
            binding.backdrop.setBackdrop(backdrop)
        }
    }

    private fun applyVolume(volume: Float?) {
        volume ?: return

        mediaPlayer.setVolume(volume)
    }

    /**
     * Only FULLSCREEN grows the preview and collapses the sidebar; every other mode, null
     * included, pins the preview back to its anchor.
     */
    private fun onDisplayModeChanged(mode: ScreenMode?) {
        when (mode) {
            ScreenMode.FULLSCREEN -> {
                showPreview()
                viewModel.sidebarExpanded.value = false
            }
            else -> hidePreview()
        }
    }

    /**
     * Acts only on key-down, and returns false even after handling a key, so other listeners still
     * receive the event.
     */
    private fun onPlayerKey(v: View, keyCode: Int, evt: KeyEvent): Boolean {
        if (evt.action != KeyEvent.ACTION_DOWN) return false

        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_CHANNEL_UP -> {
                viewModel.nextChannel()
            }
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                viewModel.previousChannel()
            }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_SPACE -> {
                // Toggles the player and mirrors the new state on the controller so its play/pause
                // display stays in step.
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.pause()
                    playerPreview.setPlayingState(PlayerPreview.PlayingState.PAUSED)
                } else {
                    mediaPlayer.play()
                    playerPreview.setPlayingState(PlayerPreview.PlayingState.PLAYING)
                }
            }
        }
        return false
    }

    private fun loadLogo(binding: FragmentMainBinding, config: UserConfig?) {
        val imgLogo = binding.imgLogo
        val logoUrl = config?.logo

        // The logo is requested at 150 by 100 pixels.
        imgLogo.load(logoUrl) {
            size(150, 100)
        }
    }

    private fun onSidebarToggled(expanded: Boolean?) {
        if (expanded == true) expandSidebar()
        else collapseSidebar()
    }

    private fun onExitRequested(unit: Unit) {
        showExitDialog()
    }

    private fun showNewMessageToast(unit: Unit) {
        Toast.makeText(
            requireContext(),
            "You have received a new message",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun updateOptions(list: List<ChannelOption>?) {
        optionsAdapter.submitList(list)
    }

    /**
     * Clears the backdrop view directly and stops if no user or server is set; otherwise the
     * current channel is fetched in a coroutine tied to the fragment's lifecycle.
     */
    private fun playMedia(media: PlayingMedia?) {
        binding.backdrop.setBackdrop(null)
        if (viewModel.user == null) return
        if (viewModel.server == null) return

        lifecycleScope.launch {
            val channel = viewModel.getCurrentChannel() ?: return@launch
            // Player and controller calls are made on the main thread whatever dispatcher
            // getCurrentChannel resumes on.
            withContext(Dispatchers.Main) {
                val config = MediaConfig().apply {
                    // The stream URL is built from the current user and server with "ts" as the
                    // format argument.
                    setChannel(channel.getStreamUrl(
                        viewModel.user!!,
                        viewModel.server!!, "ts"
                    ))
                    setAutoPlay(true)
                    setDelay(3000L)
                    setMuted(true)
                    setTimeout(4000L)
                    setKeepScreenOn(true)
                    setLoop(true)
                    setTitle(getString(R.string.app_name))
                }
                // load replaces the player's configuration, so each call fully restarts playback
                // with the new channel.
                mediaPlayer.load(config)
                mediaPlayer.play()

                // Volume is forced to 100 after play, overriding the muted flag in the config
                // until the volume observer or the backdrop listener sets it again.
                mediaPlayer.setVolume(100f)
                playerPreview.setChannelName(channel.name)
                playerPreview.setChannelNumber(channel.number.toString())
                playerPreview.setChannelLogo(channel.logo)
                playerPreview.setPlayingState(PlayerPreview.PlayingState.PLAYING)
            }
        }
    }

    /**
     * A null program shows a placeholder title and blanks every other field with progress 0, so no
     * stale details from the previous program remain.
     */
    private fun showProgramInfo(currentProgram: Program?) {
        playerPreview.apply {
           if (currentProgram != null) {
               setProgramTitle(currentProgram.title)
               setProgramDescription(currentProgram.description)
               setProgramProgress(currentProgram.progressOf())
               setProgramStartTime(currentProgram.start.formatTime("hh:mma"))
               setProgramEndTime(currentProgram.end.formatTime("hh:mma"))
           } else {
               setProgramTitle("No Program Information")
               setProgramDescription("")
               setProgramProgress(0)
               setProgramStartTime("")
               setProgramEndTime("")
           }
        }
    }

    /**
     * Cancel only dismisses the dialog; Exit finishes the whole activity.
     */
    private fun showExitDialog() {
        ConfirmDialog.Builder(parentFragmentManager)
            .setCancelable(true)
            .setTitle("Exit")
            .setMessage("Are you sure, do you want to exit?")
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog?.dismiss()
            }
            .setPositiveButton("Exit") { _, _ ->
                requireActivity().finish()
            }
            .show()
    }

    /**
     * Clones the current layout so other views keep their constraints, gives rv_options a fixed
     * width and attaches the sidebar background to its end; the delayed transition animates the
     * change.
     */
    private fun expandSidebar() = binding.apply {
        val set = ConstraintSet()
        set.clone(mainLayout)
        set.constrainWidth(
            R.id.rv_options, resources.getDimensionPixelSize(R.dimen._34sdp)
        )
        set.connect(
            R.id.img_sidebar_bg, ConstraintSet.START,
            R.id.rv_options, ConstraintSet.END,
            0
        )
        set.setVisibility(R.id.rv_options, View.VISIBLE)
        TransitionManager.beginDelayedTransition(mainLayout)
        set.applyTo(mainLayout)
    }

    /**
     * Does nothing when the player is not playing, so entering FULLSCREEN with nothing playing
     * still collapses the sidebar but leaves the preview small.
     */
    private fun showPreview() = binding.apply c@{
        if (!mediaPlayer.isPlaying) return@c

        // Clearing the backdrop resets the backdrop view through its observer before the preview
        // covers the screen.
        viewModel.backdrop.value = null

        // The focused view is kept in the root's tag so hidePreview can give focus back later.
        this@c.root.tag = root.findFocus()
        // Draws the preview above its siblings so it covers the rest of the screen once stretched.
        preview.bringToFront()

        // Only the preview's four edges are set, each pinned to the matching edge of the parent.
        val set = ConstraintSet()
        set.connect(
            R.id.preview, ConstraintSet.END,
            ConstraintSet.PARENT_ID, ConstraintSet.END
        )
        set.connect(
            R.id.preview, ConstraintSet.START,
            ConstraintSet.PARENT_ID, ConstraintSet.START
        )
        set.connect(
            R.id.preview, ConstraintSet.TOP,
            ConstraintSet.PARENT_ID, ConstraintSet.TOP
        )
        set.connect(
            R.id.preview, ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM
        )

        TransitionManager.beginDelayedTransition(mainLayout)
        set.applyTo(mainLayout)

        preview.setController(playerPreview)
        playerPreview.setPlayingState(PlayerPreview.PlayingState.PLAYING)
        // The preview takes focus so D-pad and media keys reach onPlayerKey while it fills the
        // screen.
        this@c.preview.isFocusable = true
        this@c.preview.isFocusableInTouchMode = true
        this@c.preview.requestFocus()
    }

    /**
     * Pins the preview's four edges to preview_anchor and turns off its focusability before
     * applying the set, so focus can move elsewhere.
     */
    private fun hidePreview() = binding.apply c@{
        val set = ConstraintSet()
        set.connect(
            R.id.preview, ConstraintSet.END,
            R.id.preview_anchor, ConstraintSet.END
        )
        set.connect(
            R.id.preview, ConstraintSet.START,
            R.id.preview_anchor, ConstraintSet.START
        )
        set.connect(
            R.id.preview, ConstraintSet.TOP,
            R.id.preview_anchor, ConstraintSet.TOP
        )
        set.connect(
            R.id.preview, ConstraintSet.BOTTOM,
            R.id.preview_anchor, ConstraintSet.BOTTOM
        )

        TransitionManager.beginDelayedTransition(this@c.mainLayout)
        this@c.preview.isFocusable = false
        this@c.preview.isFocusableInTouchMode = false
        set.applyTo(this@c.mainLayout)
        preview.hideController()

        // Give focus back to the view that held it before the preview went fullscreen
        when (val view = root.tag) {
            is View -> {
                // Fullscreen collapses the sidebar, so a view inside rv_options may no longer be
                // visible; focus goes to navContent instead.
                if (view.isDescendantOf(rvOptions)) {
                    navContent.requestFocus()
                } else {
                    view.requestFocus()
                }
            }
        }
    }

    /**
     * Width 0 and GONE hide the options list, and the sidebar background moves back to the
     * parent's start with an _8sdp margin.
     */
    private fun collapseSidebar() = binding.apply {
        val set = ConstraintSet()
        set.clone(mainLayout)
        set.constrainWidth(R.id.rv_options, 0)
        set.connect(
            R.id.img_sidebar_bg, ConstraintSet.START,
            ConstraintSet.PARENT_ID, ConstraintSet.START,
            resources.getDimensionPixelSize(R.dimen._8sdp)
        )
        set.setVisibility(R.id.rv_options, View.GONE)
        TransitionManager.beginDelayedTransition(mainLayout)
        set.applyTo(mainLayout)
    }

    /**
     * Loads the main background at 800 by 488 pixels with a crossfade.
     */
    private fun loadBackground() = binding.imgBackground.load(
        R.drawable.main_background
    ) {
        size(800, 488)
        crossfade(true)
        // Whether the mask is applied depends on whether a backdrop exists when the image is
        // loaded.
        transformations(
            MaskTransformation(
                requireContext(),
                "mask.webp",
                viewModel.backdrop.value != null
            )
        )
    }

    /**
     * Only the keyCode is checked, so both down and up events of DPAD_RIGHT collapse the sidebar
     * and are consumed; every other key passes through.
     */
    private fun handleRightKey(event: KeyEvent): Boolean {
        return if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            viewModel.sidebarExpanded.value = false
            true
        } else false
    }

    /**
     * Null requests are ignored; the backdrop is cleared before each navigation so a previous
     * screen's backdrop does not stay.
     */
    private fun navigateContent(binding: FragmentMainBinding, request: NavRequest?) {
        request ?: return
        viewModel.backdrop.value = null

        val transaction = childFragmentManager.beginTransaction()
        // The second element of each pair is passed as the new fragment's arguments, and the
        // fragment is built by the FragmentFactory installed in onCreate.
        val content = request.content.first
        if (content != null) {
            transaction.replace(
                R.id.nav_content, content, request.content.second
            )
        }
        val data = request.data.first
        if (data != null) {
            transaction.replace(
                R.id.data_content, data, request.data.second
            )
        }

        // A request with no fragments swaps nothing and only moves focus rightward from the
        // sidebar; the empty transaction is still committed.
        if (request.content.first == null && request.data.first == null) {
            binding.sidebar.requestFocus(View.FOCUS_RIGHT)
        }

        // Only back-stacked requests can be undone by the back handler's popBackStack.
        if (request.addToBackStack) {
            transaction.addToBackStack(null)
        }

        transaction.commit()
    }

    /**
     * Starts playback at the search result's index, then switches to fullscreen, which grows the
     * preview through the screenMode observer.
     */
    private fun selectChannel(index: Int?) {
        viewModel.playFromIndex(index!!)
        viewModel.setScreenMode(ScreenMode.FULLSCREEN)
    }

    private fun onTimeTick(view: View, binding: FragmentMainBinding, time: Long) {
        // Posting to the view's queue runs the clock update on the UI thread after the current
        // work.
        view.post {
            updateClock(time, binding)
        }
    }

    private fun updateClock(time: Long, binding: FragmentMainBinding) {
        // The time-format setting gives the clock's pattern.
        playerPreview.setCurrentTime(time.formatTime("EEEEE, ${viewModel.timeFormat}"))
        binding.clockText.text = time.formatTime(viewModel.timeFormat)
    }

    /**
     * The player is stopped and released on every pause; onResume reloads it through playMedia.
     */
    override fun onPause() {
        super.onPause()
        mediaPlayer.stop()
        mediaPlayer.release()
    }

    override fun onResume() {
        super.onResume()

        // Only a non-null playback state restarts playback; with none, the player stays released.
        val media = viewModel.playbackState.value
        if (media != null) {
            playMedia(media)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.apply c@{
            ViewCompat.setOnApplyWindowInsetsListener(root, null)
            // The player is attached to this fragment's lifecycleScope.
            mediaPlayer.attach(lifecycleScope)
            rvOptions.apply {
                adapter = optionsAdapter
                setOnKeyInterceptListener { event ->
                    handleRightKey(event)
                }
                setFocusOutAllowed(false, true)
                setFocusOutSideAllowed(false, true)
            }

            // postValue hands the selection to optionsEvent from any thread; observers receive it
            // later on the main thread.
            optionsAdapter.setOnOptionSelected {
                viewModel.optionsEvent.postValue(it)
            }
            viewModel.userConfig.observe(viewLifecycleOwner) {
                loadLogo(this@c, it)
            }
            viewModel.sidebarExpanded.observe(viewLifecycleOwner) {
                onSidebarToggled(it)
            }
            viewModel.exitEvent.observe(viewLifecycleOwner) { unit ->
                onExitRequested(unit)
            }
            viewModel.optionList.observe(viewLifecycleOwner) {
                updateOptions(it)
            }
            viewModel.reloadEvent.observe(viewLifecycleOwner) {
                showNewMessageToast(it)
            }
            // Whenever the backdrop view reports through its listener, the player volume is set
            // back to 100.
            backdrop.setListener {
                mediaPlayer.setVolume(100f)
            }
            // The overlay stays hidden until a syncStatus event arrives with show=true.
            progressLayout.visibility = View.GONE

            viewModel.navigation.observe(viewLifecycleOwner) { request ->
                navigateContent(this, request)
            }
            searchViewModel.selectedChannel.observe(viewLifecycleOwner) { index ->
                selectChannel(index)
            }
            viewModel.clockTime.observe(viewLifecycleOwner) { time ->
                onTimeTick(view, this@c, time ?: return@observe)
            }
            viewModel.syncStatus.observe(viewLifecycleOwner) { progress ->
                updateProgress(this@c, progress)
            }
            viewModel.backdrop.observe(viewLifecycleOwner) { backdrop ->
                updateBackdrop(this@c, backdrop)
            }
            viewModel.volume.observe(viewLifecycleOwner) { volume ->
                applyVolume(volume)
            }

            viewModel.syncIfStale()
            viewModel.scheduleEpgSync()
            viewModel.syncData()

            // The player gets its view before the screenMode and playbackState observers are
            // registered, so it already has one when they deliver values.
            mediaPlayer.setView(preview)
            viewModel.screenMode.observe(viewLifecycleOwner) { mode ->
                onDisplayModeChanged(mode)
            }
            viewModel.playbackState.observe(viewLifecycleOwner) { media ->
                playMedia(media)
            }
            viewModel.program.observe(viewLifecycleOwner) { program ->
                showProgramInfo(program)
            }
            preview.setOnKeyListener { v, keyCode, event ->
                onPlayerKey(v, keyCode, event)
            }

            // navigation lives in the view model and outlives this view, so the default
            // channels/home screen is posted only on first creation. A recreated view keeps the
            // current navigation.
            if (viewModel.navigation.value == null) {
                viewModel.navigation.value = NavRequest(
                    ChannelsFragment::class.java to null,
                    HomeFragment::class.java to null,
                    false
                )
            }

            // The initial background is loaded and the preview starts pinned to its anchor.
            loadBackground()
            hidePreview()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection happens here so fragmentFactory is ready when onCreate runs.
        appComponent()
            .fragmentComponent().create().inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The factory must be set before super.onCreate, because that call restores child
        // fragments from saved state using this factory.
        childFragmentManager.fragmentFactory = fragmentFactory
        super.onCreate(savedInstanceState)
        // The user is signed in here, also when the login screen came first.
        viewModel.startObserving()

        // Back presses are handled in order: collapse an expanded sidebar; otherwise let
        // exitFullscreen handle it; then move focus into navContent; then pop a child back-stack
        // entry; only then ask to exit. For example, in fullscreen with the sidebar collapsed, one
        // press leaves fullscreen.
        backPressedCallback = requireActivity().onBackPressedDispatcher
            .addCallback(this, true) {
                if (viewModel.sidebarExpanded.value == true) {
                    viewModel.sidebarExpanded.value = false
                } else if (!viewModel.exitFullscreen()) {
                    val focused = requireView().findFocus()
                    when {
                        !focused.isDescendantOf(binding.navContent) -> binding.navContent.requestFocus()
                        childFragmentManager.backStackEntryCount > 0 -> {
                            // The signal is cleared before the back stack is popped.
                            viewModel.signal.value = null
                            childFragmentManager.popBackStack()
                        }
                        else -> showExitDialog()
                    }
                }
            }
    }

    /**
     * Inflates without attaching; the fragment manager adds the view to the container.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_main, container, false)
}
