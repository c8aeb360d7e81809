/*
 * Axis-aligned rectangle that reports whether a point falls inside it, edges included.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.ui.geometry.Offset

internal data class HandnoteTrashDropZone(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    fun contains(point: Offset): Boolean {
        // NaN or infinite coordinates are always outside.
        if (!point.x.isFinite() || !point.y.isFinite()) return false
        return point.x in left..right && point.y in top..bottom
    }
}
