/*
 * Pairs an optional selected element id with an editor mode; the defaults are null and Default.
 */
package com.pelvania.mobile.handbook.journal

internal data class HandnoteSelectionState(
    val selectedElementId: String? = null,
    val mode: HandnoteEditorMode = HandnoteEditorMode.Default,
)
