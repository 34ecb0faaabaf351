package datetime

import com.welbera.dataprovider.models.Program
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's one date formatting: this time in the given pattern. */
fun Long.formatTime(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(this))

/** When the program runs, as start - end. */
fun timeTo(program: Program) = "${program.start.formatTime("HH:mm")} - ${program.end.formatTime("HH:mm")}"

/** How far the program has run, 0 to 100. */
fun Program.progressOf(now: Long = System.currentTimeMillis()): Int =
    if (end <= start) 0 else ((now - start) * 100 / (end - start)).coerceIn(0, 100).toInt()
