/*
 * Turns a tap on a notebook text line into an offset within the whole text and passes it to the
 * line's click callback.
 */
package com.pelvania.mobile.handbook

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density

private class NotebookTextLineTapAction(
    private val density: Density,
    private val item: NotebookTextLineItem,
    private val textLayout: MutableState<TextLayoutResult?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        val layout = textLayout.value
        // The tap's x is shifted left by the marker slot's width because the measured text starts
        // after that slot.
        val markerWidthPx = with(density) { notebookMarkerSlot.toPx() }
        val localOffset = if (layout != null) {
            layout.getOffsetForPosition(Offset(offset.x - markerWidthPx, offset.y))
        } else {
            // Before any layout exists, the tap falls back to the end of the line.
            item.lineText.length
        }
        // A line of length 5 with a local offset of 7 is clamped to 5 before textOffset is added.
        item.onClick?.invoke(item.textOffset + localOffset.coerceIn(0, item.lineText.length))
    }
}
