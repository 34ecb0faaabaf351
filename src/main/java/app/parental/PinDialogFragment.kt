package app.parental

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import app.settings.SettingsViewModel

/**
 * A dialog of PIN fields over the settings screen. [onEntered] gets what was typed when [button] is pressed;
 * when it accepts it, the dialog closes and the settings rows are made again.
 */
abstract class PinDialogFragment(
    factory: ViewModelProvider.Factory,
    private val title: String,
    private val hints: List<String>,
    private val button: String
) : DialogFragment() {
    private val settingsViewModel by viewModels<SettingsViewModel>({ requireParentFragment() }) { factory }
    protected val settings get() = settingsViewModel.settingsRepository
    lateinit var fields: List<EditText>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        fields = hints.map {
            EditText(requireContext()).apply {
                hint = it
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            }
        }
        val form = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            fields.forEach { addView(it) }
        }
        return AlertDialog.Builder(requireContext()).setTitle(title).setView(form)
            .setPositiveButton(button, null).setNegativeButton("Cancel", null).create().apply {
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        if (onEntered(fields.map { it.text.toString() })) {
                            settingsViewModel.reloadEvent.value = true
                            dismiss()
                        }
                    }
                }
            }
    }

    /** Acts on the typed values; false keeps the dialog open, after saying why. */
    abstract fun onEntered(values: List<String>): Boolean

    protected fun say(text: String) = Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()

    /** A new PIN and its confirmation are usable: not blank and the same. */
    protected fun newPin(pin: String, confirmation: String) = when {
        pin.isBlank() -> false.also { say("Please enter a PIN") }
        pin != confirmation -> false.also { say("PINs do not match") }
        else -> true
    }
}
