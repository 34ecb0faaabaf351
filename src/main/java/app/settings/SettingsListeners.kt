package app.settings

import android.widget.Toast
import app.filepicker.FilePickerFragment
import app.util.Decoder
import appinfo.ActionSheetDialog
import menus.ChoiceOption

/** A choice is saved: its sheet closes and the rows show it. */
private fun SettingsFragment.saved(sheet: ActionSheetDialog) {
    sheet.dismiss()
    loadSettingsItems()
}

private val SettingsFragment.settings get() = getViewModel().settingsRepository

/** Option 1 is the hardware decoder, 2 the software one. */
class DecoderSelectedListener(private val fragment: SettingsFragment, private val sheet: ActionSheetDialog) : (ChoiceOption) -> Unit {
    override fun invoke(option: ChoiceOption) {
        fragment.settings.preferences.get("default_decoder").set((if (option.id == 1) Decoder.HARDWARE else Decoder.SOFTWARE).name)
        fragment.saved(sheet)
    }
}

/** Option 1 is 12 hours, 2 is 24 hours. */
class TimeFormatSelectedListener(private val fragment: SettingsFragment, private val sheet: ActionSheetDialog) : (ChoiceOption) -> Unit {
    override fun invoke(option: ChoiceOption) {
        fragment.settings.timeFormat = option.id
        fragment.saved(sheet)
    }
}

/** Options 1 to 3: normal, large and extra large text in the guide. */
class FontSizeSelectedListener(private val fragment: SettingsFragment, private val sheet: ActionSheetDialog) : (ChoiceOption) -> Unit {
    override fun invoke(option: ChoiceOption) {
        fragment.settings.fontSize = option.id
        fragment.saved(sheet)
    }
}

/** The chosen player becomes the default of [contentType]: 1 live TV, 2 movies, 3 TV shows, 4 catchup, 5 recordings. */
class PlayerSelectedListener(
    private val fragment: SettingsFragment,
    private val contentType: Int,
    private val sheet: ActionSheetDialog
) : (ChoiceOption) -> Unit {
    override fun invoke(option: ChoiceOption) {
        val key = listOf("live_player", "movie_player", "series_player", "catchup_player", "recording_player")[contentType - 1]
        fragment.settings.preferences.get(key).set(fragment.getViewModel().getPlayers().first { it.id == option.id })
        fragment.saved(sheet)
    }
}

/** The account dialog has closed: the rows are made again. */
class AccountDialogListener(private val fragment: SettingsFragment) : () -> Unit {
    override fun invoke() = fragment.loadSettingsItems()
}

/** Storage may be written: the directory picker opens. */
class RecordingDirectoryCallback(private val fragment: SettingsFragment) : () -> Unit {
    override fun invoke() {
        fragment.childFragmentManager.beginTransaction().add(FilePickerFragment::class.java, null, null).commit()
    }
}

/** Clears the app's data; the app starts again. */
class AppInfoPrimaryAction(private val fragment: SettingsFragment) : () -> Unit {
    override fun invoke() {
        fragment.getViewModel().clearData(fragment.requireContext().applicationContext)
    }
}

/** Clears the app's cache. */
class AppInfoSecondaryAction(private val fragment: SettingsFragment) : () -> Unit {
    override fun invoke() {
        fragment.requireContext().cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        Toast.makeText(fragment.requireContext(), "Cache Cleared", Toast.LENGTH_SHORT).show()
    }
}
