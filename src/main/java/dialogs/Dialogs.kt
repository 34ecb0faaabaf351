/*
 * Builds three alert dialogs as DialogFragments whose content comes from fields set before they
 * are shown. ReminderDialog and NotificationDialog take public properties. ConfirmDialog's fields
 * are private and are filled only through its Builder, which creates the fragment, sets them and
 * shows it. Each onCreateDialog reads the fields at the moment it runs.
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import models.NotificationData

/** A message with up to two buttons; each runs its action and closes the dialog. */
class ReminderDialog : DialogFragment() {
    var manager: FragmentManager? = null
    var title: String? = null
    var message: String? = null
    var positiveText: String? = null
    /**
     * Runs on the button press, before the alert closes itself.
     */
    var positiveAction: (() -> Unit)? = null
    var negativeText: String? = null
    var negativeAction: (() -> Unit)? = null

    /**
     * A button whose text is null does not appear, because AlertDialog hides buttons with empty
     * text.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveText) { _, _ -> positiveAction?.invoke() }
        .setNegativeButton(negativeText) { _, _ -> negativeAction?.invoke() }
        .create()
}

/** A notification's title and text. */
class NotificationDialog : DialogFragment() {
    var manager: FragmentManager? = null
    var data: NotificationData? = null

    /**
     * OK has no listener, so pressing it only dismisses the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(data?.title)
        .setMessage(data?.message)
        .setPositiveButton(android.R.string.ok, null)
        .create()
}

/** A question with a negative and a positive answer. */
class ConfirmDialog : DialogFragment() {
    private var cancelableDialog = true
    private var title: String? = null
    private var message: String? = null
    /**
     * Each pair holds the button text and the action, which is called with the dialog and the
     * pressed button's id.
     */
    private var negative: Pair<String, (DialogInterface?, Int) -> Unit>? = null
    private var positive: Pair<String, (DialogInterface?, Int) -> Unit>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setCancelable(cancelableDialog)
        .setTitle(title)
        .setMessage(message)
        .setNegativeButton(negative?.first) { dialog, which -> negative?.second?.invoke(dialog, which) }
        .setPositiveButton(positive?.first) { dialog, which -> positive?.second?.invoke(dialog, which) }
        .create()

    /**
     * Each setter returns this builder so calls chain; the builder wraps a single dialog instance
     * made when it is created.
     */
    class Builder(private val manager: FragmentManager) {
        private val dialog = ConfirmDialog()
        fun setCancelable(cancelable: Boolean) = apply { dialog.cancelableDialog = cancelable }
        fun setTitle(title: String) = apply { dialog.title = title }
        fun setMessage(message: String) = apply { dialog.message = message }
        fun setNegativeButton(text: String, action: (DialogInterface?, Int) -> Unit) = apply { dialog.negative = text to action }
        fun setPositiveButton(text: String, action: (DialogInterface?, Int) -> Unit) = apply { dialog.positive = text to action }
        // Adds the dialog through the given manager without a tag.
        fun show() = dialog.show(manager, null)
    }
}
