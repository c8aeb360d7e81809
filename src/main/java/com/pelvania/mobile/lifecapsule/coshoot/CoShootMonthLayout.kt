/*
 * Month layout result: the rows, the total height, and whether scrolling is needed.
 */
package com.pelvania.mobile.lifecapsule.coshoot

data class CoShootMonthLayout(
    val rows: List<CoShootMonthRowLayout>,
    val contentHeight: Float,
    val requiresVerticalScroll: Boolean,
)
