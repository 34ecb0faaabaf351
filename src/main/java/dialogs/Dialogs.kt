package dialogs

import android.app.Dialog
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
    var positiveAction: (() -> Unit)? = null
    var negativeText: String? = null
    var negativeAction: (() -> Unit)? = null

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

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(data?.title)
        .setMessage(data?.message)
        .setPositiveButton(android.R.string.ok, null)
        .create()
}
