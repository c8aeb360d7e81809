/*
 * Groups layout measurements into one value compared by data-class equality.
 */
package com.pelvania.mobile.handbook

internal data class NotebookPaginationLayoutRevision(
    val textWidthPx: Int,
    val linePitchPx: Float,
    val availableLineSlots: Int,
    val fontScale: Float,
    val typographyRevision: Int = 2,
)
