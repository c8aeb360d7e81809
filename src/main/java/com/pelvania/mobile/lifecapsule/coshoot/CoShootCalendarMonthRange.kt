/*
 * Pairs a first month with a count of months to describe a span of calendar months.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import java.time.YearMonth

internal data class CoShootCalendarMonthRange(
    val firstMonth: YearMonth,
    val count: Int,
)
