package app.utils

import datetime.formatTime
import java.io.File

/** The app-info dialog's helpers for sizes and dates. */
object AppUtils {
    /** Bytes as B, KB, MB or GB, with one decimal. */
    fun formatSize(bytes: Long): String {
        var size = bytes.toDouble()
        val units = listOf("B", "KB", "MB", "GB")
        var unit = 0
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        return "%.1f %s".format(size, units[unit])
    }

    /** The bytes of the files under [directory]. */
    fun directorySize(directory: File) = directory.walk().filter { it.isFile }.sumOf { it.length() }

    fun formatDate(time: Long, pattern: String) = time.formatTime(pattern)
}
