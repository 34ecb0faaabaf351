/*
 * Shows one chat message in an alert dialog: the sender is the title, the text is the body, and OK
 * closes it.
 */
package appinfo

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.welbera.dataprovider.models.Message

/** One message in full. */
class ChatDetailsDialog : DialogFragment() {
    /**
     * Must be set before the dialog is created; while it is null, the title and body are left
     * unset.
     */
    var message: Message? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(message?.sender)
        .setMessage(message?.message)
        .setPositiveButton(android.R.string.ok, null)
        .create()
}
