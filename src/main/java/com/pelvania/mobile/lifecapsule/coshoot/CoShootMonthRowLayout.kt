/*
 * One date's row in the month layout, with its cells, top offset and height.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import java.time.LocalDate

data class CoShootMonthRowLayout(
    val date: LocalDate,
    val cells: List<CoShootMonthCellLayout>,
    val top: Float,
    val height: Float,
)
