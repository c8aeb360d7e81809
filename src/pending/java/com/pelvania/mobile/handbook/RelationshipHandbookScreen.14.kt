package com.pelvania.mobile.handbook

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
private fun NotebookRenderedTextLine(
    item: NotebookTextLineItem,
    metrics: PaperLayoutMetrics,
    measurer: TextMeasurer,
) {
    val palette = LocalRelationshipHandbookPalette.current
    val density = LocalDensity.current
    val rowHeight = with(LocalDensity.current) { metrics.linePitchPx.toDp() }
    // Line height comes from the same pitch as rowHeight, with density and font scale passed in.
    val lineHeightSp = paperLineHeightSp(metrics.linePitchPx, density.density, density.fontScale).sp
    val style = when (item.kind) {
        NotebookLineKind.ENTRY -> notebookEntryTextStyle.copy(color = palette.ink)
        NotebookLineKind.PROMPT -> notebookPromptTextStyle.copy(color = palette.promptInk)
        NotebookLineKind.META -> notebookMetaTextStyle.copy(color = palette.wishMuted)
        NotebookLineKind.DONE -> notebookEntryTextStyle.copy(color = palette.done)
        NotebookLineKind.DONE_META -> notebookMetaTextStyle.copy(color = palette.done.copy(alpha = 0.82f))
    }.copy(lineHeight = lineHeightSp).let { baseStyle ->
        item.colorOverride?.let { baseStyle.copy(color = it) } ?: baseStyle
    }
    val desiredBaselinePx = measuredNotebookBaselineOffset(measurer, style, metrics)
    var textLayoutResult by remember(item.identity) { mutableStateOf<TextLayoutResult?>(null) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .let { line ->
                if (item.onClick != null) {
                    line
                        .pointerInput(item.identity) {
                            detectTapGestures { position ->
                                item.onClick?.let { onClick ->
                                    val layout = textLayoutResult
                                    val offset = layout?.getOffsetForPosition(position) ?: return@detectTapGestures
                                    val lineIndex = layout.getLineForOffset(offset)
                                    // With maxLines = 1 the layout has a single line, so this is
                                    // always the last line and the ink-bounds check always
                                    // applies.
                                    val isLastLine = lineIndex == layout.lineCount - 1
                                    val inkEnd = if (isLastLine) {
                                        // Clipped text can report a line right edge beyond the
                                        // laid-out width, so it is capped to the visible width.
                                        layout.getLineRight(lineIndex).coerceAtMost(layout.size.width.toFloat())
                                    } else {
                                        layout.size.width.toFloat()
                                    }
                                    // Taps beside the text of the last line are ignored.
                                    if (isLastLine && position.x !in layout.getLineLeft(lineIndex)..inkEnd) return@detectTapGestures
                                    onClick(position)
                                }
                            }
                        }
                        .semantics(mergeDescendants = false) {
                            role = Role.Button
                            // Accessibility clicks have no touch point, so Offset.Zero is passed,
                            // and true reports the action as handled.
                            onClick(
                                label = when (item.interaction) {
                                    NotebookLineInteraction.EDIT -> "编辑条目"
                                    NotebookLineInteraction.VIEW -> "查看条目"
                                },
                                action = {
                                    item.onClick?.invoke(Offset.Zero)
                                    true
                                },
                            )
                        }
                } else {
                    line
                }
            },
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start,
    ) {
        NotebookLeadGlyphSlot(item.leadGlyph)
        // Weight 1f gives the text all the width left after the lead glyph slot.
        Box(modifier = Modifier
            .weight(1f)
            .height(rowHeight), contentAlignment = Alignment.TopStart) {
            Text(
                text = item.lineText,
                style = style,
                maxLines = 1,
                overflow = TextOverflow.Clip,
                modifier = Modifier
                    .fillMaxWidth()
                    .alignNotebookBaseline(desiredBaselinePx),
                onTextLayout = {
                    textLayoutResult = it
                },
            )
        }
    }
}
