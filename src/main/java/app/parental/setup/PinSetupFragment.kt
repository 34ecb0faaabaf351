/*
 * Stores the first entry as the PIN only when newPin accepts it with its confirmation, and returns
 * newPin's verdict.
 */
package app.parental.setup

import androidx.lifecycle.ViewModelProvider
import app.parental.PinDialogFragment

/** Sets the first PIN, which turns parental control on. */
class PinSetupFragment(factory: ViewModelProvider.Factory) :
    PinDialogFragment(factory, "Set PIN", listOf("New PIN", "Confirm PIN"), "Save") {
    override fun onEntered(values: List<String>) = newPin(values[0], values[1]).also {
        if (it) {
            settings.pin = values[0]
            say("Parental control activated")
        }
    }
}
