/*
 * Names the three phases a brush pointer event can report.
 */
package com.pelvania.mobile.handbook.journal

internal enum class JournalBrushPointerPhase {
    CONTINUE,
    RELEASE,
    CANCEL,
}
