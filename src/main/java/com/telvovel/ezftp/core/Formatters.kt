package com.telvovel.ezftp.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Display formatting for sizes and dates. */
object Formatters {

    /** Human-readable file size (e.g. "1.4 MB"). Negative sizes render as a dash. */
    fun size(bytes: Long): String {
        if (bytes < 0) return "—"
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unit = "B"
        for (u in units) {
            // Divides at least once, since bytes ≥ 1024 here; sizes past 1024 TB stay in TB.
            value /= 1024.0
            unit = u
            // For example, 1536 bytes gives "1.5 KB", 15360 gives "15 KB", and 1048575 gives
            // 1023.99 KB, shown as "1023 KB".
            if (value < 1024.0) break
        }
        // Values below 10 keep one decimal; larger ones are truncated to whole units.
        return if (value >= 10) "${value.toInt()} $unit" else String.format(Locale.US, "%.1f %s", value, unit)
    }

    /**
     * "Modified" rendered as a date and time (e.g. "3 Jul 2026 14:07"). [epochMillis] is an
     * epoch instant, shown in [zone] using [locale].
     */
    fun modified(
        epochMillis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String {
        // Zero and negative values are treated as unknown.
        if (epochMillis <= 0) return "—"
        val formatter = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm", locale)
        return Instant.ofEpochMilli(epochMillis).atZone(zone).format(formatter)
    }

    /** Compact date and time ("MM/dd/yy HH:mm") in [zone]; empty for unknown times. */
    fun shortModified(
        epochMillis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        if (epochMillis <= 0) return ""
        // Locale.US keeps the digits fixed whatever the device locale is.
        val formatter = DateTimeFormatter.ofPattern("MM/dd/yy HH:mm", Locale.US)
        return Instant.ofEpochMilli(epochMillis).atZone(zone).format(formatter)
    }
}
