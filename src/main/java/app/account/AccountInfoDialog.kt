/*
 * Builds an alert dialog listing the username, status and expiry of the User put in accountInfo
 * before showing. When no User was set, it shows "No account" instead. Pressing OK invokes
 * listener if one was assigned.
 */
package app.account

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.welbera.dataprovider.models.User
import datetime.formatTime

/** The account's details as the panel gave them at login; [listener] runs when it closes. */
class AccountInfoDialog : DialogFragment() {
    @JvmField
    var fragmentManager: FragmentManager? = null

    @JvmField
    var accountInfo: User? = null

    @JvmField
    var listener: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val account = accountInfo
        // expDate is treated as seconds and multiplied by 1000 for formatTime, so 86400 becomes
        // 86400000. A null expiry reads "Never" and a null status shows as empty.
        val details = if (account == null) "No account" else listOf(
            "Username: ${account.username}",
            "Status: ${account.status.orEmpty()}",
            "Expires: ${account.expDate?.let { (it * 1000).formatTime("dd-MM-yyyy") } ?: "Never"}"
        ).joinToString("\n")
        return AlertDialog.Builder(requireContext()).setTitle("Account Info").setMessage(details)
            .setPositiveButton("OK") { _, _ -> listener?.invoke() }
            .create()
    }
}
