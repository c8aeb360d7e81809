package com.pelvania.mobile.handbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSpacing
import kotlin.math.roundToInt

/**
 * Static local: changing the provided palette recomposes the whole subtree below the provider;
 * without one, the default palette applies.
 */
private val LocalRelationshipHandbookPalette: ProvidableCompositionLocal<RelationshipHandbookPalette> =
    staticCompositionLocalOf { relationshipHandbookPaletteDefault() }

private val notebookMarkerSlot = 24.dp

private fun measuredNotebookBaselineOffset(
    textMeasurer: TextMeasurer,
    style: TextStyle,
    metrics: PaperLayoutMetrics,
): Float {
    // Sample text mixes a CJK glyph with Latin ascender/descender letters.
    val result = textMeasurer.measure(AnnotatedString("汉Ag"), style)
    // Only the first line is measured, so the offset depends on the style's single-line metrics.
    return metrics.baselineOffsetFor(
        glyphBaseline = result.getLineBaseline(0),
        glyphBottom = result.getLineBottom(0),
    )
}

private fun Modifier.alignNotebookBaseline(desiredBaselinePx: Float): Modifier =
    layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        val measuredBaseline = placeable[FirstBaseline]
        // Children with no baseline, such as icons, are placed unshifted.
        val offsetY = if (measuredBaseline == AlignmentLine.Unspecified) {
            0
        } else {
            // Shift so the child's first baseline lands on the shared notebook baseline, e.g.
            // desired 18.6px rounds to 19 and a measured baseline of 15 gives offsetY 4.
            desiredBaselinePx.roundToInt() - measuredBaseline
        }
        // Reported size stays the measured size, so a nonzero shift moves content without resizing
        // the slot and parents keep their layout.
        layout(
            width = placeable.width,
            height = placeable.height,
        ) {
            placeable.placeRelative(0, offsetY)
        }
    }

@Composable
private fun NotebookLeadGlyphSlot(glyph: NotebookLeadGlyph) {
    val palette = LocalRelationshipHandbookPalette.current
    when (glyph) {
        // Keeps the lead column width when there is no glyph, so text rows stay aligned.
        NotebookLeadGlyph.NONE -> Spacer(Modifier.width(notebookMarkerSlot))
        is NotebookLeadGlyph.Marker -> MarkerGlyph(glyph.marker, Modifier.size(notebookMarkerSlot))
        is NotebookLeadGlyph.Wish -> WishStateGlyph(glyph.state)
        NotebookLeadGlyph.COMPLETED_STAR ->
            Box(Modifier.size(notebookMarkerSlot), contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Rounded.Star,
                    contentDescription = "完成愿望",
                    modifier = Modifier.size(17.dp),
                    tint = palette.done,
                )
            }
        else -> {}
    }
}

@Composable
private fun NotebookActionRow(actions: List<NotebookAction>, modifier: Modifier = Modifier) {
    val palette = LocalRelationshipHandbookPalette.current
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        actions.forEach { action ->
            val tone = when (action.tone) {
                NotebookActionTone.NORMAL -> palette.ink
                NotebookActionTone.DANGER -> palette.dangerInk
            }
            IconButton(
                onClick = action.onClick,
                enabled = action.enabled,
                modifier = Modifier.semantics {
                    contentDescription = action.label
                    // Disabled actions are announced as unavailable as well as dimmed.
                    if (!action.enabled) stateDescription = "不可用"
                },
            ) {
                Icon(
                    imageVector = notebookActionIcon(action.label),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (action.enabled) tone else tone.copy(alpha = 0.40f),
                )
            }
        }
    }
}
