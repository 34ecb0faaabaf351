@file:JvmName("Extensions")

package extensions

import com.welbera.dataprovider.models.Catchup
import com.welbera.dataprovider.models.Program
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.User
import datetime.timeTo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The panel's archive URL of a past programme: its length in minutes from its start, on its channel. */
fun buildCatchupUrl(catchup: Catchup, user: User, server: Server, streamOption: String): String {
    val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(catchup.start))
    return "${server.url}/timeshift/${user.username}/${user.password}/${catchup.durationMinutes}/$start/${catchup.streamId}.$streamOption"
}

/** Whether the program is still to start. */
fun Program.isUpcoming() = start > System.currentTimeMillis()

/** When the program runs, as start - end. */
fun Program.timeRange() = timeTo(this)
