/*
 * Renders one tab's label as a single centered line whose font is scaled to fit the tab. It
 * measures the label at the base style, passes that natural size and the available box to
 * relationshipHandbookTabLabelFitScale, and applies the returned scale to both font size and line
 * height. The result is remembered until a key such as the label, the selection, the font scale or
 * the box size changes.
 */
package com.pelvania.mobile.handbook

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTypeScale

internal class BookTabStripLabel(
    private val selected: Boolean,
    private val density: Density,
    private val palette: RelationshipHandbookPalette,
    private val displayLabel: String,
    private val tabTextMeasurer: TextMeasurer,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        // Selected tabs get a taller box, so at density 2 the height target becomes 64px instead
        // of 48px.
        val tabHeight = if (selected) 32.dp else 24.dp
        // Width left after the horizontal padding applied to the Text below; coerced to at least 1
        // so a narrow or zero-width box never yields a non-positive size.
        val labelWidthPx = with(density) {
            (scope.maxWidth - ListenBondSpacing.xxs * 2).roundToPx().coerceAtLeast(1)
        }
        val tabHeightPx = with(density) {
            tabHeight.roundToPx().coerceAtLeast(1)
        }
        // Shrinks font size and line height so the label fits the tab in one line.
        val style = remember(palette.accent, palette.mutedInk, selected, density.fontScale, displayLabel, labelWidthPx, tabHeightPx) {
            val baseStyle = notebookMetaTextStyle.copy(
                color = if (selected) palette.accent else palette.mutedInk,
                fontSize = ListenBondTypeScale.font10,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                lineHeight = ListenBondTypeScale.font12,
            )
            // Unbounded constraints give the label's natural, unwrapped size at the base style.
            val measured = tabTextMeasurer.measure(
                text = AnnotatedString(displayLabel),
                style = baseStyle,
                constraints = Constraints(),
            ).size
            val scale = relationshipHandbookTabLabelFitScale(
                measuredWidthPx = measured.width,
                measuredHeightPx = measured.height,
                availableWidthPx = (labelWidthPx - 1).coerceAtLeast(1),
                availableHeightPx = tabHeightPx,
            )
            // Both values are multiplied by the same factor, so a scale of 0.5 halves font size
            // and line height together.
            baseStyle.copy(
                fontSize = baseStyle.fontSize.value.times(scale).sp,
                lineHeight = baseStyle.lineHeight.value.times(scale).sp,
            )
        }
        // With soft wrap off, one line and Clip, any width the scale does not cover is cut off
        // rather than wrapped or ellipsized.
        Text(
            text = displayLabel,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.xxs),
            softWrap = false,
            overflow = TextOverflow.Clip,
            textAlign = TextAlign.Center,
            style = style,
            maxLines = 1,
        )
    }
}
