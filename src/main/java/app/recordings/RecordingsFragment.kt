/*
 * Lists recordings and offers play or management actions for each one, according to its status.
 * The adapter's callbacks feed RecordingsViewModel: a status update stores the selected recording,
 * and the view model's channelProgram stream then fills the details panel. Each new recordings
 * list is handed to the adapter and resets the selection to its first item. playRecording is
 * shared by the play button and the "Watch" action. It uses a player package from the
 * activity-scoped MainViewModel settings to choose between in-app navigation and an external app.
 */
package app.recordings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import app.actionsheet.ActionItem
import app.data.PlayerDefaults.DEFAULT_PLAYER
import app.storage.isTv
import com.welbera.androidiptv.utils.viewBinding
import app.main.MainViewModel
import app.providers.ViewModelFactory
import app.recordings.adapter.RecordingAdapter
import datetime.formatTime
import datetime.timeTo
import appinfo.ActionSheetDialog
import coil.load
import com.welbera.androidiptv.databinding.FragmentRecordingsBinding
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.recording.db.Recording
import com.phtvqd.qd.R
import java.io.File
import java.util.Locale

/**
 * Both dependencies arrive through the constructor, so recreating this fragment relies on a
 * FragmentFactory that supplies them, since Android's default instantiation needs a no-argument
 * constructor.
 */
class RecordingsFragment(
    val factory: ViewModelFactory,
    val adapter: RecordingAdapter
) : Fragment() {

    val binding by viewBinding(FragmentRecordingsBinding::bind)

    val viewModel : RecordingsViewModel by viewModels { factory }

    /**
     * Scoped to the activity rather than this fragment, so it is the instance other fragments of
     * the same activity share; here it supplies the time format and the player preference.
     */
    val mainViewModel: MainViewModel by viewModels(ownerProducer = { requireActivity() }) { factory }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return FragmentRecordingsBinding.bind(
            inflater.inflate(R.layout.fragment_recordings, container, false)
        ).root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Only a "completed" recording is played; every other status shows a toast instead.
        adapter.onPlayClick = {recording ->
            if (recording.status != "completed") {
                Toast.makeText(requireContext(), "Recording can't be played right now", Toast.LENGTH_SHORT).show()
            }
            else{
                playRecording(recording)
            }
        }

        // Builds the sheet's items from the status: "scheduled" gets Cancel, "running" gets two
        // stop options, "completed" gets Watch and Delete, "canceled" gets Delete. Any other
        // status leaves the list empty, yet the sheet is still shown.
        adapter.onMenuClick = {recording ->


        val bottomSheet = ActionSheetDialog()
        bottomSheet.title = recording.title

            bottomSheet.onItemClick = { bottomSheet.dismiss() }

        val items = ArrayList<ActionItem>()
        when (recording.status) {
            "scheduled" -> {
                items.add(
                    ActionItem(
                        id = 3,
                        title = "Cancel",
                        action = {viewModel.cancelRecording(recording.channelId,recording.id, "user")}
                    )
                )
            }
            "running" -> {
                items.add(
                    ActionItem(
                        id = 3,
                        title = "Stop And Delete",
                        action = {viewModel.stopAndDelete(recording.channelId,recording.id, "user")}
                    )
                )
                items.add(
                    ActionItem(
                        id = 4,
                        title = "Stop And Save",
                        action = {viewModel.saveAndCancel(recording.channelId,recording.id, "user")}
                    )
                )

            }
            "completed" -> {
                items.add(
                    ActionItem(
                        id = 1,
                        title = "Watch",
                        action = {playRecording(recording)}
                    )
                )
                items.add(
                    ActionItem(
                        id = 2,
                        title = "Delete",
                        action = {viewModel.deleteRecording(recording.id)}
                    )
                )
            }

            "canceled" -> {
                items.add(
                    ActionItem(
                        id = 2,
                        title = "Delete",
                        action = {viewModel.deleteRecording(recording.id)}
                    )
                )
            }
        }

            bottomSheet.setItems(items)
            bottomSheet.show(childFragmentManager, null)

        }

        // Capitalises only the first character of the status for display, so "running" shows as
        // "Running".
        adapter.onStatusUpdate = {
            viewModel.selectedRecording.value = it
            binding.txtStatus.visibility = View.VISIBLE
            binding.txtStatus.text = it.status.replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase(
                Locale.getDefault()) else char.toString() }
        }

        // Observe selected channel & program for the details panel
        viewModel.channelProgram.observe(viewLifecycleOwner) { (channel, program) ->
            binding.txtChannelName.text = channel?.name ?: ""
            // When program is null, orEmpty turns the null into "", so the label still reads
            // "Starts at : " with nothing after it.
            binding.txtStartTime.text = "Starts at : " + program?.let { it.start.formatTime(
                mainViewModel.timeFormat
            ) }.orEmpty()
            binding.txtTime.text = program?.let { timeTo(it) } ?: ""
            binding.txtTitle.text = program?.title ?: ""
            binding.txtDescription.text = program?.description ?: ""

            // Coil loads the logo at a fixed 200 by 140 request size.
            binding.imgChannelLogo.load(channel?.logo){
                size(200, 140)

            }

        }


        binding.rvRecordings.adapter = adapter
        viewModel.recordings.observe(viewLifecycleOwner){
            adapter.submitList(it)
            // Each emission reselects the first item, so a list of three makes its first recording
            // the selection. An empty list returns early and keeps the previous selection.
            viewModel.selectedRecording.value = it.getOrNull(0) ?: return@observe
        }


    }


    private fun playRecording(recording: Recording){
        // Falls back to DEFAULT_PLAYER when no PlayerItem is stored under "recording_player".
        val playerPackage = (mainViewModel.settings.preferences.get("recording_player")
            .get(PlayerItem::class) ?: DEFAULT_PLAYER).packageName
        val path = recording.path
        // No external player configured: use the built-in local player
        if(playerPackage == ""){
            // TV and mobile use different navigation actions from different start destinations,
            // but both pass the file path under "path".
            when {
                isTv() -> {
                    findNavController().navigate(
                        R.id.action_mainFragment_to_localPlayerFragment, bundleOf("path" to path)
                    )
                }
                else -> {
                    findNavController().navigate(
                        R.id.action_mainFragmentMobile_to_localPlayerFragment, bundleOf("path" to path, )
                    )
                }
            }
        }
        else{
            // This authority must match a FileProvider declared for the app; getUriForFile throws
            // if the path is not under one of its configured directories, and that call sits
            // outside runCatching.
            val authority = "${requireContext().packageName}.provider"

            val videoUri: Uri = FileProvider.getUriForFile(
                requireContext(),
                authority,
                File(path)
            )
            requireContext().run {
                runCatching {
                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(videoUri, "video/*")
                        // Without this grant the external player cannot read the content URI.
                        addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                        // Open with the configured recording player
                        setPackage(playerPackage)
                    }.let { startActivity(it) }
                }
            }.onFailure {
                // Reached when starting the activity throws, for example when no app with the
                // configured package can handle the intent.
                Toast.makeText(requireContext(), "App not installed", Toast.LENGTH_SHORT).show()
            }
        }


    }

}
