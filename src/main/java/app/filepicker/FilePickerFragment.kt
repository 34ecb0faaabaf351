/*
 * Lets the user browse folders and pick one as the recording directory. currentDirectory holds the
 * folder on screen. It starts at the stored storage path, or at StoragePaths.ROOT when that path
 * is blank, and each navigation action changes it and then calls refreshList to redraw the list
 * and the path label. Choosing a folder saves its path in settings, asks the parent settings
 * screen to reload, and closes the fragment.
 */
package app.filepicker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import app.providers.ViewModelFactory
import app.settings.SettingsFragment
import app.storage.StoragePaths
import com.welbera.androidiptv.utils.viewBinding
import appinfo.BaseFragment
import com.welbera.androidiptv.databinding.FilePickerFragmentBinding
import com.phtvqd.qd.R
import java.io.File

class FilePickerFragment(factory: ViewModelFactory, private val adapter: FileListAdapter) :
    BaseFragment() {

    private val binding by viewBinding(FilePickerFragmentBinding::bind)
    private val viewModel: FilePickerViewModel by viewModels { factory }
    /**
     * Null only until onViewCreated sets it.
     */
    private var currentDirectory: File? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.file_picker_fragment, container, false)
        return FilePickerFragmentBinding.bind(root).root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        currentDirectory = File(viewModel.settings.storagePath().run {
            if (isBlank()) StoragePaths.ROOT else this
        })
        // Tapping a row moves into that folder, and every row is a folder because refreshList
        // keeps only directories.
        adapter.onFileSelected = { selectedFile ->
            currentDirectory = selectedFile
            refreshList()
        }

        binding.list.apply {
            adapter = this@FilePickerFragment.adapter
            layoutManager = LinearLayoutManager(requireContext())
        }
        binding.backButton.setOnClickListener {
            // At the filesystem root parentFile is null, so Back does nothing there.
            currentDirectory?.parentFile?.let {
                currentDirectory = it
                refreshList()
            }
        }
        binding.selectButton.setOnClickListener {
            // The folder shown becomes the recording directory, and the settings rows show it.
            currentDirectory?.let { viewModel.settings.recordingPath = it.path }
            (parentFragment as? SettingsFragment)?.getViewModel()?.reloadEvent?.value = true
            dismiss()
        }
        binding.homeButton.setOnClickListener {
            currentDirectory = File(StoragePaths.ROOT)
            refreshList()
        }
        binding.cancelButton.setOnClickListener {
            dismiss()
        }

        refreshList()
    }

    private fun refreshList() {
        val currentPath = currentDirectory?.path ?: viewModel.settings.storagePath().run {
            if (isBlank()) StoragePaths.ROOT else this
        }
        // listFiles returns null for a missing or unreadable path, which becomes an empty list
        // instead of a crash.
        val files = File(currentPath).listFiles(File::isDirectory)
        adapter.updateItems(files?.toMutableList() ?: ArrayList())
        binding.pathText.text = currentDirectory?.path
    }
}
