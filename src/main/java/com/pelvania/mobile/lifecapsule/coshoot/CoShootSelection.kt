/*
 * Pairs a calendar date with an hour; the hour is not range-checked.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import java.time.LocalDate

data class CoShootSelection(
    val date: LocalDate,
    val hour: Int
)
