/*
 * Places one owner's cell for one date in the month grid, exposing the rect's edges and size
 * directly.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import java.time.LocalDate

data class CoShootMonthCellLayout(
    val date: LocalDate,
    val owner: CoShootOwner,
    val rect: CoShootRect,
) {
    val left: Float get() = rect.left
    val right: Float get() = rect.right
    val width: Float get() = rect.width
    val height: Float get() = rect.height
}
