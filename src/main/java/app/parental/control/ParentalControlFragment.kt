/*
 * A matching PIN is cleared to blank, which AppSettings treats as no PIN set; the result says
 * whether the PIN matched.
 */
package app.parental.control

import androidx.lifecycle.ViewModelProvider
import app.parental.PinDialogFragment

/** Turns parental control off once the PIN is given. */
class ParentalControlFragment(factory: ViewModelProvider.Factory) :
    PinDialogFragment(factory, "Parental Control", listOf("PIN"), "Turn Off") {
    override fun onEntered(values: List<String>) = (values[0] == settings.pin).also {
        if (it) {
            settings.pin = ""
            say("Parental control deactivated")
        } else say("Wrong PIN")
    }
}
