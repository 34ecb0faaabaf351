/*
 * Checks the current PIN first, then lets newPin judge the new PIN and its confirmation, and
 * stores the new PIN only when both checks pass.
 */
package app.parental.changepin

import androidx.lifecycle.ViewModelProvider
import app.parental.PinDialogFragment

/** Replaces the PIN once the current one is given. */
class ChangePinFragment(factory: ViewModelProvider.Factory) :
    PinDialogFragment(factory, "Change PIN", listOf("Current PIN", "New PIN", "Confirm PIN"), "Change") {
    override fun onEntered(values: List<String>) = when {
        values[0] != settings.pin -> false.also { say("Wrong PIN") }
        !newPin(values[1], values[2]) -> false
        else -> true.also {
            settings.pin = values[1]
            say("PIN changed")
        }
    }
}
