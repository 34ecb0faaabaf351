package app.filepicker

import androidx.lifecycle.ViewModel
import app.storage.AppSettings

/** The directory picker's state: the settings that keep the recording directory. */
class FilePickerViewModel(val settings: AppSettings) : ViewModel()
