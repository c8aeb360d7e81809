/*
 * Maps a date to the display label of its weekday by calling toDisplayLabel on its DayOfWeek.
 */
package com.pelvania.mobile.lifecapsule

import java.time.LocalDate

private val WeeklyDayLabel: (LocalDate) -> String = { it.dayOfWeek.toDisplayLabel() }
