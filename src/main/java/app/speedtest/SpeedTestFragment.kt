/*
 * Opens a dialog that times the download of one live stream and shows the rate in megabits per
 * second. The fragment starts measure on its lifecycleScope and writes the result, or a failure
 * message, into the text view it built. measure runs on the IO dispatcher and turns every failure
 * into null.
 */
package app.speedtest

import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.storage.AppSettings
import com.welbera.dataprovider.local.DPDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Measures how fast a stream downloads from the panel, and shows it. */
class SpeedTestFragment(factory: ViewModelProvider.Factory) : DialogFragment() {
    private val viewModel by viewModels<SpeedTestViewModel> { factory }
    lateinit var result: TextView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        result = TextView(requireContext()).apply {
            text = "Testing the download speed..."
            setPadding(48, 24, 48, 24)
        }
        lifecycleScope.launch {
            result.text = viewModel.measure()?.let { "Download speed: %.2f Mbps".format(it) } ?: "The speed test failed"
        }
        return AlertDialog.Builder(requireContext()).setTitle("Speed Test").setView(result).setPositiveButton("Close", null).create()
    }
}

class SpeedTestViewModel(private val settings: AppSettings, private val database: DPDatabase, private val http: OkHttpClient) : ViewModel() {
    /** Megabits a second of the download of the first live channel's stream; null when none can be had. */
    suspend fun measure(): Double? = withContext(Dispatchers.IO) {
        runCatching {
            // first() throws when there are no channel ids, as do the !! below on a missing
            // channel, user, server or body; runCatching turns each of these into null.
            val id = database.channelDao().getIds().first()
            val url = database.channelDao().getChannel(id)!!.getStreamUrl(settings.user!!, settings.server!!, "ts")
            // Timing starts before the request, so connecting and waiting count as well as the
            // body transfer.
            val start = System.nanoTime()
            val bytes = http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes().size }
            // Bytes times 8 gives bits, divided by seconds, divided by a million: 5,000,000 bytes
            // in 2 s give 40,000,000 / 2 = 20.00 Mbps.
            bytes * 8 / ((System.nanoTime() - start) / 1e9) / 1e6
        }.getOrNull()
    }
}
