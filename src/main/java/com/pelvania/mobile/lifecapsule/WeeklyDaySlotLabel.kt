/*
 * Builds a label such as "3/7 " followed by the weekday's display label. Neither number is
 * zero-padded.
 */
package com.pelvania.mobile.lifecapsule

import java.time.LocalDate

private fun weeklyDaySlotLabel(date: LocalDate): String {
    return "${date.monthValue}/${date.dayOfMonth} ${date.dayOfWeek.toDisplayLabel()}"
}
