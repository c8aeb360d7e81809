/*
 * Holds a left offset and a width, both in pixels, for placing the tab indicator.
 */
package com.pelvania.mobile.coreadingrecords

internal data class CoReadingModernTabIndicatorBounds(
    val leftPx: Float,
    val widthPx: Float
)
