/*
 * Holds pixel tops for the expanded, collapsed and optional half-expanded sheet states; a non-null
 * half-expanded top enables that state and makes it the default.
 */
package com.pelvania.mobile.savedcontent

internal data class AiNoteSheetAnchorPositions(
    val expandedTopPx: Float,
    val halfExpandedTopPx: Float?,
    val collapsedTopPx: Float,
    val isUsable: Boolean,
) {
    val supportsHalfExpanded: Boolean get() = halfExpandedTopPx != null
    val defaultValue: AiNoteSheetValue
        get() = if (supportsHalfExpanded) AiNoteSheetValue.HalfExpanded else AiNoteSheetValue.Collapsed
}
