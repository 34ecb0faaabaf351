/*
 * Builds two alert dialogs. ReportDialog puts a text field in an alert and, when the positive
 * button is pressed, passes the field's text to its callback. Its title and callback are plain
 * fields: the nested Builder sets them before show(), and they are read only when the dialog is
 * created. TrailerDialog plays a video path in an alert, dismisses itself when playback completes,
 * and runs its callback on every dismissal.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** Asks what is wrong and hands the text to [onReport]. */
class ReportDialog : DialogFragment() {
    @JvmField
    var title: String? = null

    @JvmField
    var onReport: ((String) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With an id, the field's typed text can be saved and restored along with the view
        // hierarchy's state.
        val input = EditText(requireContext()).apply {
            id = android.R.id.edit
            hint = "What is wrong?"
        }
        // A null title shows no title. The field is read only when Report is pressed, so the
        // callback gets the text as it is then, which may be empty.
        return AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(input)
            .setPositiveButton("Report") { _, _ -> onReport?.invoke(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    class Builder(private val manager: FragmentManager) {
        /**
         * Each Builder creates its dialog up front, and its setters write straight onto that
         * instance.
         */
        private val dialog = ReportDialog()

        fun setTitle(title: String) = apply { dialog.title = title }

        fun setOnReportListener(listener: (String) -> Unit) = apply { dialog.onReport = listener }

        /**
         * The tag is null, so the fragment cannot be looked up by tag afterwards.
         */
        fun show() = dialog.show(manager, null)
    }
}

open class BaseDialog : DialogFragment()

/** Plays a trailer; [onDismissed] runs when it closes. */
class TrailerDialog(private val trailer: String, private val onDismissed: () -> Unit) : BaseDialog() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val video = android.widget.VideoView(requireContext()).apply {
            setVideoPath(trailer)
            // Completion dismisses the dialog, and dismissal in turn runs onDismissed through
            // onDismiss below.
            setOnCompletionListener { dismiss() }
            start()
        }
        return AlertDialog.Builder(requireContext()).setView(video).create()
    }

    /**
     * Runs for every dismissal, whether playback completed or the user closed the dialog, so
     * onDismissed can fire before the trailer ends.
     */
    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        onDismissed()
    }
}
