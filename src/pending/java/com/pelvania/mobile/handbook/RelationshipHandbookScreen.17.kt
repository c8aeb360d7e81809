package com.pelvania.mobile.handbook

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

fun shouldOpenJournalDirectoryForEntry(
    entryRequest: Int,
    hasLoadedPages: Boolean,
    hasContentPages: Boolean,
): Boolean {
    // A zero or negative request never opens the directory, even when pages are loaded.
    return entryRequest > 0 && hasLoadedPages && hasContentPages
}

private val LocalRelationshipHandbookPalette = staticCompositionLocalOf { relationshipHandbookPalette() }

@Composable
private fun WishHalfCircle() {
    val palette = LocalRelationshipHandbookPalette.current
    Box(
        modifier = Modifier
            .size(14.dp)
            .drawBehind {
                drawCircle(
                    color = palette.wishMuted.copy(alpha = 0.38f),
                    radius = size.minDimension / 2f,
                )
                // Angles run clockwise from three o'clock, so starting at 90 and sweeping 180
                // fills the left half; useCenter closes it into a half-disc.
                drawArc(
                    color = palette.accent,
                    startAngle = 90f,
                    sweepAngle = 180f,
                    useCenter = true,
                    topLeft = Offset.Zero,
                    size = size,
                )
                // Drawn last so the outline sits over both fills.
                drawCircle(
                    color = palette.accent.copy(alpha = 0.62f),
                    radius = size.minDimension / 2f,
                    style = Stroke(width = 1.2.dp.toPx()),
                )
            },
    )
}

@Composable
private fun WishFullCircle() {
    val palette = LocalRelationshipHandbookPalette.current
    Box(
        modifier = Modifier
            .size(14.dp)
            .drawBehind {
                drawCircle(
                    color = palette.accent,
                    radius = size.minDimension / 2f,
                )
            },
    )
}

@Composable
private fun WishSlashedCircle() {
    val palette = LocalRelationshipHandbookPalette.current
    Box(
        modifier = Modifier
            .size(14.dp)
            .drawBehind {
                drawCircle(
                    color = palette.wishMuted.copy(alpha = 0.4f),
                    radius = size.minDimension / 2f,
                    style = Stroke(width = 1.3.dp.toPx()),
                )
                // Runs from bottom-left to top-right, inset 3dp from each edge.
                drawLine(
                    color = palette.wishMuted,
                    start = Offset(3.dp.toPx(), size.height - 3.dp.toPx()),
                    end = Offset(size.width - 3.dp.toPx(), 3.dp.toPx()),
                    strokeWidth = 1.4.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            },
    )
}

private fun pageInk(palette: RelationshipHandbookPalette): Color {
    return palette.ink
}

private fun DrawScope.drawStar(
    color: Color,
    filled: Boolean,
) {
    val width = size.width
    val height = size.height
    val radius = minOf(width, height) / 2f
    // Inner notches sit at 46% of the outer radius, so a 14-unit box gives tips at 7 and notches
    // at about 3.2.
    val innerRadius = radius * 0.46f
    val cx = width / 2f
    val cy = height / 2f
    val path = Path()
    for (index in 0 until 10) {
        // Ten vertices 36 degrees apart, starting at -90 degrees so the first outer point sits
        // straight up, since y grows downward; even indices are the five tips, odd ones the inner
        // notches.
        val angle = Math.toRadians(-90.0 + index * 36.0)
        val isOuterPoint = index % 2 == 0
        val pointRadius = if (isOuterPoint) radius else innerRadius
        val x = cx + (pointRadius * cos(angle)).toFloat()
        val y = cy + (pointRadius * sin(angle)).toFloat()
        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    if (filled) {
        drawPath(path = path, color = color)
    } else {
        drawPath(path = path, color = color, style = Stroke(width = 1.2.dp.toPx()))
    }
}
