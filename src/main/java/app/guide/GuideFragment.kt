/*
 * Shows a paged program guide of channels and turns clicks and long presses in it into playback or
 * a channel action menu. loadEpg clears the guide, cancels the previous collection and collects
 * fresh paged data from the guide view model into the guide view. The guide view model's channels
 * LiveData is a second path into the same view. Clicks go through play, which works on the
 * activity-scoped main view model. Long presses ask the guide view model for a menu, and the
 * resulting menu state comes back through an observer to showChannelMenu.
 */
package app.guide

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.paging.PagingData
import coil.load
import com.phtvqd.qd.R
import com.welbera.androidiptv.databinding.FragmentGuideBinding
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.dataprovider.models.Program
import com.welbera.epg.EPGViewer
import app.providers.ViewModelFactory
import appinfo.ActionSheetDialog
import dialogs.ReportDialog
import app.data.PlayerDefaults
import datetime.formatTime
import extensions.isUpcoming
import extensions.timeRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.main.ChannelChange
import app.main.MainFragmentDirections
import app.main.MainViewModel
import app.main.ScreenMode
import menus.MenuOption
import utils.collectOnLifecycle
import app.storage.handlePermissionResult
import app.storage.requestStoragePermission
import utils.launchOnLifecycle
import app.storage.openExternalPlayer
import utils.toPx
import com.welbera.androidiptv.utils.viewBinding

/**
 * The one factory builds both view models, and the fragment itself is the guide's click listener,
 * so every guide callback ends up in the overrides below.
 */
class GuideFragment(
    factory: ViewModelFactory
) : Fragment(), EPGViewer.ClickListener {

    private val binding by viewBinding(FragmentGuideBinding::bind)
    /** The collection of the channels loaded last; a new load cancels it. */
    private var epgJob: Job? = null

    /**
     * Scoped to this fragment, so its state goes away with the fragment, unlike the main view
     * model below.
     */
    private val guideViewModel: GuideViewModel by viewModels(
        ownerProducer = { this }, factoryProducer = { factory }
    )

    /**
     * This view model is scoped to the activity so it is the one the main screen and the player
     * share.
     */
    private val mainViewModel: MainViewModel by viewModels(
        ownerProducer = { requireActivity() }, factoryProducer = { factory }
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root itself.
        return FragmentGuideBinding.inflate(inflater, container, false).apply {
            programGuide.setMainBackground(R.drawable.main_background)
        }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The signal carries an untyped value; only an Int reloads the guide, using it as the
        // position, and any other value is ignored.
        mainViewModel.signal.observe(viewLifecycleOwner) {
            (it as? Int)?.let { mPosition ->
                loadEpg(mPosition)
            }
        }

        // Moves the guide's selection one channel up or down; any other direction does nothing.
        mainViewModel.channelChange.observe(viewLifecycleOwner) { channelDir ->
            when (channelDir) {
                ChannelChange.NEXT -> binding.programGuide.selectNextChannel(true)
                ChannelChange.PREVIOUS -> binding.programGuide.selectPreviousChannel(true)
                else -> Unit
            }
        }

        val mTextSize = guideViewModel.textSize
        // The stored text size is converted to pixels before the guide's event cells use it.
        binding.programGuide.setEventLayoutTextSize(mTextSize.toPx(requireContext()))
        // Without this registration none of the click, select or long-press callbacks below would
        // fire.
        binding.programGuide.setEPGClickListener(this)

        guideViewModel.menuState
            .observe(viewLifecycleOwner) { menuState ->
                showChannelMenu(menuState)
            }

        // Data posted here is submitted the same way loadEpg submits its own, so both paths feed
        // one guide.
        guideViewModel.channels
            .observe(viewLifecycleOwner) { epgData ->
                onEpgLoaded(epgData)
            }

        // First load with the default position of -1.
        loadEpg()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The callback is empty, so once the permission request returns nothing further runs from
        // this fragment.
        handlePermissionResult(requestCode, grantResults) { }
    }

    private fun loadEpg(mPosition: Int = -1) {
        // Captures the current view's binding so the coroutines below keep using this view's
        // guide.
        val binding = binding
        // Submits empty data once the view is started, so rows from an earlier load are cleared
        // before the new ones arrive.
        viewLifecycleOwner.launchOnLifecycle(Lifecycle.State.STARTED) {
            binding.programGuide.submitData(PagingData.empty())
        }

        // Cancelling first keeps two collections from writing into one guide; if a signal for
        // position 5 arrives mid-load, only position 5's data lands.
        epgJob?.cancel()
        epgJob = guideViewModel.loadChannels(mPosition)
            .collectOnLifecycle(viewLifecycleOwner.lifecycleScope, viewLifecycleOwner.lifecycle) { epgData ->
                val programGuide = binding.programGuide
                // The scroll is switched to the main dispatcher because the collector's context is
                // not set here; submitData then suspends in that context.
                withContext(Dispatchers.Main) {
                    programGuide.scrollToPosition(0, 0)
                }
                programGuide.submitData(epgData)
            }
    }

    /**
     * Called from a LiveData observer, which runs on the main thread, so the scroll needs no
     * dispatcher switch.
     */
    private fun onEpgLoaded(epgData: PagingData<ChannelResult>) {
        val programGuide = binding.programGuide
        programGuide.scrollToPosition(0, 0)

        // Runs in the fragment's lifecycle scope rather than the view's and waits until the
        // fragment is started before submitting.
        lifecycleScope.launchWhenStarted {
            programGuide.submitData(epgData)
        }
    }

    /**
     * A null channel is ignored; otherwise the channel plays with the default player.
     */
    override fun onChannelClicked(channelPos: Int, channel: ChannelResult?) {
        channel?.let {
            play(it)
        }
    }

    /**
     * Clicking an event plays its channel the same way a channel click does; which program was hit
     * does not change that.
     */
    override fun onEventClicked(
        channelPos: Int,
        programPos: Int,
        channel: ChannelResult?,
        program: Program?
    ) {
        channel?.let {
            play(it)
        }
    }

    /**
     * Fills the detail panel for the focused event; with no program the start line reads "Starts
     * at : " with nothing after it.
     */
    override fun onEventSelected(channel: ChannelResult?, selectedProgram: Program?) {
        lifecycleScope.launchWhenStarted {
            withContext(Dispatchers.Main) {
                binding.txtChannelName.text = channel?.name
                binding.txtStartTime.text =
                    "Starts at : ${
                        selectedProgram?.let {
                            (it.start.formatTime(mainViewModel.timeFormat))
                        }.orEmpty()
                    }"
                binding.txtProgramTime.text =
                    (selectedProgram?.timeRange())
                binding.txtProgramTitle.text = selectedProgram?.title
                binding.txtProgramDescription.text = selectedProgram?.description
                // The channel logo is loaded with a fixed 200 by 140 size request.
                binding.imgChannelLogo.load(channel?.logo) {
                    size(200, 140)
                }
            }
        }
    }

    /**
     * Only asks for a menu; the menu is built when the view model posts a state to menuState,
     * which reaches showChannelMenu.
     */
    override fun onEventLongPressed(
        channelPos: Int,
        programPos: Int,
        channel: ChannelResult?,
        program: Program?
    ) {
        channel?.let {
            guideViewModel.openMenu(channel, program)
        }
    }

    /**
     * With the default player, a channel other than the current one (or nothing current) switches
     * the playlist to it. The same channel goes fullscreen, or opens the "ts" stream in an
     * external player. Any other player item always opens that stream in the item's package. The
     * user and server are forced non-null and throw if missing.
     */
    private fun play(channel: Channel, item: PlayerItem = PlayerDefaults.DEFAULT_PLAYER) {
        lifecycleScope.launch {
            val current = mainViewModel.getCurrentChannel()
            withContext(Dispatchers.Main) {
                when (item) {
                    PlayerDefaults.DEFAULT_PLAYER -> {
                        // Streams are compared by id; current 7 and clicked 7 take the else
                        // branch, while clicked 8 switches the playlist.
                        if (current == null || current.streamId != channel.streamId) {
                            mainViewModel.switchPlaylist(
                                channel.streamId, guideViewModel.playlist
                            )
                        } else {
                            // For the current channel, an empty tv player item goes fullscreen in
                            // the app. Any other value is passed to openExternalPlayer as the player
                            // to use.
                            if (mainViewModel.tvPlayerItem.packageName == "") mainViewModel.setScreenMode(
                                ScreenMode.FULLSCREEN
                            )
                            else requireActivity().openExternalPlayer(
                                current.getStreamUrl(
                                    mainViewModel.user!!,
                                    mainViewModel.server!!, "ts"
                                ), mainViewModel.tvPlayerItem.packageName
                            )
                        }
                    }

                    else -> {
                        // The stream is built from the clicked channel, not the current one.
                        requireActivity().openExternalPlayer(
                            channel.getStreamUrl(
                                mainViewModel.user!!,
                                mainViewModel.server!!, "ts"
                            ),
                            item.packageName
                        )
                    }
                }
            }
        }

    }

    /**
     * The recording is scheduled only after the storage permission callback runs and only if there
     * is a program.
     */
    private fun recordProgram(channel: ChannelResult, program: Program?) {
        requestStoragePermission {
            program?.let { guideViewModel.scheduleRecording(channel, it) }
        }
    }

    /**
     * Builds an action sheet whose option ids decide the action in the listener below, and
     * dismisses it after any selection.
     */
    private fun showChannelMenu(state: GuideViewModel.MenuState) {
        val channel = state.channel
        val program = state.program
        val recording = state.recording

        ActionSheetDialog().apply {
            setTitle(state.channel.name.orEmpty())
            setOnMenuSelectedListener {
                when (it.id) {
                    1 -> play(channel)

                    // Favourites are stored under the "live" type, keyed by stream id.
                    2 -> {
                        guideViewModel.addFavourite("live", channel.streamId)
                    }

                    3 -> {
                        guideViewModel.removeFavourite("live", channel.streamId)
                    }

                    4 -> {
                        recordProgram(channel, program)
                    }

                    5 -> program?.let { guideViewModel.cancelRecording(it) }

                    6 -> {
                        // Needs a recording path; an empty tv player package plays it in the local
                        // player screen, and any other package opens it externally.
                        recording?.path?.let {
                            if (mainViewModel.tvPlayerItem.packageName == "") this@GuideFragment.findNavController().navigate(
                                MainFragmentDirections.localPlayer(it)
                            )
                            else this@GuideFragment.requireActivity().openExternalPlayer(
                                it, mainViewModel.tvPlayerItem.packageName
                            )
                        }
                    }

                    7 -> {
                        guideViewModel.removeChannel(channel)
                    }

                    // The guide selects the playing channel's position only while something plays,
                    // then switches to fullscreen.
                    8 -> {
                        mainViewModel.playbackState.value?.let {
                            // The this@GuideFragment qualifier is needed because inside apply
                            // plain this is the dialog.
                            this@GuideFragment.binding.programGuide.selectChannel(it.position)
                            mainViewModel.setScreenMode(ScreenMode.FULLSCREEN)
                        }
                    }

                    // Reminders need a program; without one the selection does nothing and shows
                    // no toast.
                    9 -> program?.let {
                        guideViewModel.setReminder(channel, it)
                        Toast.makeText(
                            this@GuideFragment.requireContext(),
                            "Reminder set successfully",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    // The report dialog is titled with the channel name, or "Report Channel" when
                    // there is none.
                    10 -> {
                        ReportDialog
                            .Builder(this@GuideFragment.childFragmentManager)
                            .setTitle(channel.name ?: "Report Channel")
                            .setOnReportListener { message ->
                                guideViewModel.reportChannel(channel.streamId, message)
                                Toast.makeText(
                                    this@GuideFragment.requireContext(),
                                    "Reported successfully",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }.show()
                    }

                    else -> {
                        // Player item entries use their id offset by 100
                        val item = guideViewModel.playerItems.find { playerItem ->
                            it.id == playerItem.id + 100
                        }
                        // Player option ids are the item id plus 100, so option 103 plays with
                        // item 3; an id that matches no item does nothing.
                        item?.let {
                            play(channel, it)
                        }
                    }
                }
                // Runs after every branch, so the sheet closes even when a selection did nothing.
                dismiss()
            }
        }.also {
            it.setItems(
                buildList {
                    add(
                        MenuOption(
                            8,
                            "Go to fullscreen"
                        )
                    )
                    // The "Open With" entry nests one option per player item, each using the plus
                    // 100 id scheme.
                    add(
                        MenuOption(
                            11, "Open With",
                            guideViewModel.playerItems.map { p ->
                                MenuOption(100 + p.id, p.name)
                            }
                        )
                    )
                    // Shows only the one favourite action that applies to the channel's current
                    // state.
                    add(
                        if (!channel.isFavourite) MenuOption(
                            2, "Add to Favourites"
                        ) else MenuOption(
                            3, "Remove Favourite"
                        )
                    )
                    // Recording options need a program. With no recording, an upcoming program
                    // offers scheduling. A scheduled recording offers cancelling, a completed one
                    // offers watching, and any other status adds nothing.
                    program?.let {
                        if (recording == null) {
                            if (it.isUpcoming()) add(
                                MenuOption(
                                    4, "Schedule Recording"
                                )
                            )
                        } else {
                            if (recording.status == "scheduled") add(
                                MenuOption(
                                    5, "Cancel Recording"
                                )
                            )
                            else if (recording.status == "completed") add(
                                MenuOption(
                                    6, "Watch Program"
                                )
                            )
                        }
                    }
                    add(
                        MenuOption(9, "Set Reminder")
                    )
                    add(
                        MenuOption(10, "Report")
                    )
                }
            )
            // Shown with the child fragment manager so the sheet belongs to this fragment.
            it.show(childFragmentManager, null)
        }
    }
}
