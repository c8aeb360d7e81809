/*
 * Holds a left offset and a width in pixels, shaped like the indicator bounds.
 */
package com.pelvania.mobile.coreadingrecords

internal data class CoReadingModernTabWrapperBounds(
    val leftPx: Float,
    val widthPx: Float
)
