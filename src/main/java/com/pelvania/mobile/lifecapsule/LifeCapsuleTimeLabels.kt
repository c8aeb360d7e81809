package com.pelvania.mobile.lifecapsule

/**
 * Reads the hour of an "HH:mm" label such as "09:30"; anything else, or an hour outside 0..23,
 * gives null.
 */
internal fun parseHour(label: String?): Int? =
    timeLabelParts(label)?.first?.toIntOrNull()?.takeIf { it in 0..23 }

/** Reads the minute of an "HH:mm" label; anything else, or a minute outside 0..59, gives null. */
internal fun parseMinute(label: String?): Int? =
    timeLabelParts(label)?.second?.toIntOrNull()?.takeIf { it in 0..59 }

private fun timeLabelParts(label: String?): Pair<String, String>? {
    val parts = label?.trim()?.split(":") ?: return null
    return if (parts.size == 2) parts[0] to parts[1] else null
}

/** Short weekday label used by the weekly capsule, 周一 through 周日. */
internal fun java.time.DayOfWeek.toDisplayLabel(): String =
    "周" + "一二三四五六日"[ordinal]
