/*
 * Paints the paper background into a DrawScope. Its vertical bounds come from the header height,
 * the footer flag and PaperLayoutMetrics, so the rules sit between the header and the content
 * bottom. Colours come from the palette, each drawn at a fixed alpha.
 */
package com.pelvania.mobile.handbook

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.app.ListenBondSpacing

// Draws the ruled lines, margin rule, spine shading, bottom edge and folded corner of the paper.
internal class NotebookPaperDrawBehind(
    private val palette: RelationshipHandbookPalette,
    private val showFooter: Boolean,
    private val paperLayoutMetrics: PaperLayoutMetrics,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope): Unit = with(scope) {
        val topInset = ListenBondSpacing.xl2.toPx() +
            notebookHeaderHeight.toPx() + ListenBondSpacing.md.toPx()
        // With a footer, contentBottom is height − xl2 − footer height; without one it is height −
        // xl2, because the xl2 moves into footerHeight.
        val bottomInset = if (showFooter) {
            scope.size.height - ListenBondSpacing.xl2.toPx()
        } else {
            scope.size.height
        }
        val footerHeight = if (showFooter) notebookFooterHeight.toPx() else ListenBondSpacing.xl2.toPx()
        val contentBottom = bottomInset - footerHeight
        val lineBottomGapPx = ListenBondSpacing.sm.toPx()
        val linePitch = paperLayoutMetrics.linePitchPx
        val marginX = 36.dp.toPx()
        val lineStartX = 22.dp.toPx()
        val lineEndX = scope.size.width - 24.dp.toPx()
        // The first rule is shifted down by ruleOffsetPx, and rules stop sm above contentBottom.
        val safeTop = topInset + paperLayoutMetrics.ruleOffsetPx
        val safeBottom = contentBottom - lineBottomGapPx
        var y = safeTop
        // Each pass draws one rule and the bound is inclusive: with safeTop 100, pitch 30 and
        // safeBottom 190, rules land at 100, 130, 160 and 190. If safeTop exceeds safeBottom, none
        // are drawn.
        while (y <= safeBottom) {
            scope.drawLine(
                color = palette.line,
                start = Offset(lineStartX, y),
                end = Offset(lineEndX, y),
                strokeWidth = 1.dp.toPx(),
            )
            y += linePitch
        }
        // The margin rule starts xl2 + md from the top, above the first rule, and stops sm above
        // contentBottom.
        scope.drawLine(
            color = palette.margin.copy(alpha = 0.9f),
            start = Offset(marginX, topInset - notebookHeaderHeight.toPx()),
            end = Offset(marginX, contentBottom - ListenBondSpacing.sm.toPx()),
            strokeWidth = 1.dp.toPx(),
        )
        scope.drawRect(
            color = palette.spineShade.copy(alpha = 0.08f),
            topLeft = Offset.Zero,
            size = scope.size.copy(width = 12.dp.toPx()),
        )
        scope.drawLine(
            color = palette.paperEdge.copy(alpha = 0.52f),
            start = Offset(0f, contentBottom),
            end = Offset(scope.size.width, contentBottom),
            strokeWidth = 1.dp.toPx(),
        )
        // The diagonal and the quarter disc both use this 18dp inset at the bottom-right corner.
        val cornerInset = 18.dp.toPx()
        scope.drawLine(
            color = palette.paperEdge.copy(alpha = 0.58f),
            start = Offset(scope.size.width - cornerInset, scope.size.height - 1.dp.toPx()),
            end = Offset(scope.size.width - 1.dp.toPx(), scope.size.height - cornerInset),
            strokeWidth = 1.dp.toPx(),
        )
        // Angles run clockwise from 3 o'clock, so starting at 180 with a 90 sweep fills the
        // upper-left quarter of a circle centred cornerInset in from both edges.
        scope.drawArc(
            color = palette.paperHighlight.copy(alpha = 0.40f),
            startAngle = 180f,
            sweepAngle = 90f,
            useCenter = true,
            topLeft = Offset(
                scope.size.width - cornerInset * 2f,
                scope.size.height - cornerInset * 2f,
            ),
            size = Size(
                width = cornerInset * 2f,
                height = cornerInset * 2f,
            ),
            style = Fill,
        )
    }
}
