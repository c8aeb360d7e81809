/*
 * Selects whether the brush adds strokes or erases them.
 */
package com.pelvania.mobile.handbook.journal

internal enum class JournalBrushTool {
    DRAW,
    ERASE,
}
