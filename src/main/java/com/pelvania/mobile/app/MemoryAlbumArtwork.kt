/*
 * Draws decorative vector illustrations on Compose canvases: a tilted journal with flowers and a
 * pencil, either a keepsake box or a ruled note with a pencil, and a soft texture for a
 * quick-entry surface. Each public composable passes its canvas size to private DrawScope
 * extensions, which place every shape as a fraction of width and height, so the art scales with
 * whatever size the modifier gives. Colors come from ListenBondMemoryAlbumPalette, except for the
 * texture's surface and tint, which the caller supplies. Shapes paint in call order, so later
 * calls cover earlier ones, and rotate blocks tilt whole groups of shapes around a shared pivot.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp

@Composable
fun MemoryAlbumJournalArtwork(modifier: Modifier = Modifier) {
    // Canvas has no intrinsic size, so the modifier must supply one; at zero size every fraction
    // below collapses to zero and nothing shows.
    Canvas(modifier) {
        drawMemoryJournal(size.width, size.height)
    }
}

@Composable
fun MemoryAlbumPersonalArtwork(collection: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // True draws the box scene; false draws the ruled note with a pencil.
        if (collection) drawMemoryCollection(w, h) else drawMemoryNote(w, h)
    }
}

@Composable
fun MemoryAlbumQuickEntryTexture(surface: Color, tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // The opaque background goes first so the translucent tint shapes after it blend over the
        // given surface rather than over whatever lies behind the canvas.
        drawRect(surface)
        // Basing the radius on minDimension keeps the circle inside the area on non-square
        // canvases, e.g. 200 by 100 gives a radius of 24.
        drawCircle(
            ListenBondMemoryAlbumPalette.artWhite.copy(alpha = 0.90f),
            radius = size.minDimension * 0.24f,
            center = Offset(w * 0.28f, h * 0.26f)
        )
        drawCircle(tint.copy(alpha = 0.08f), radius = size.minDimension * 0.34f, center = Offset(w * 0.75f, h * 0.28f))
        // Compose measures angles clockwise from three o'clock, so 218 plus a 112 sweep ends at
        // 330 and the arc runs over the top of a box inset 12% on each side.
        drawArc(
            tint.copy(alpha = 0.15f),
            startAngle = 218f,
            sweepAngle = 112f,
            useCenter = false,
            topLeft = Offset(w * 0.12f, h * 0.12f),
            size = Size(w * 0.76f, h * 0.76f),
            style = Stroke(0.8f.dp.toPx())
        )
        // Three dots sit at 25%, 34% and 43% of the width; their radius is in dp rather than a
        // fraction, so they stay the same size at any canvas size.
        repeat(3) { index ->
            drawCircle(tint.copy(alpha = 0.16f), radius = 0.85f.dp.toPx(), center = Offset(w * (0.25f + index * 0.09f), h * 0.77f))
        }
    }
}

/**
 * The stems, leaves and flowers are drawn before the rotated book, so the book covers the lower
 * ends of the stems, which reach down to 53% and 56% of the height.
 */
private fun DrawScope.drawMemoryJournal(w: Float, h: Float) {
    val rose = ListenBondMemoryAlbumPalette.rose
    val roseText = ListenBondMemoryAlbumPalette.roseText
    drawLine(
        ListenBondMemoryAlbumPalette.journalStem,
        Offset(w * 0.79f, h * 0.53f),
        Offset(w * 0.81f, h * 0.10f),
        strokeWidth = 3.dp.toPx()
    )
    drawLine(
        ListenBondMemoryAlbumPalette.journalStem,
        Offset(w * 0.90f, h * 0.56f),
        Offset(w * 0.92f, h * 0.20f),
        strokeWidth = 3.dp.toPx()
    )
    // The two leaf angles differ by 180 degrees, so the leaves point to opposite sides of the
    // stems.
    drawLeaf(Offset(w * 0.79f, h * 0.36f), w * 0.13f, ListenBondMemoryAlbumPalette.journalStem, -25f)
    drawLeaf(Offset(w * 0.85f, h * 0.43f), w * 0.12f, ListenBondMemoryAlbumPalette.journalStem, 155f)
    drawFlower(Offset(w * 0.81f, h * 0.13f), w * 0.085f, rose)
    drawFlower(Offset(w * 0.92f, h * 0.22f), w * 0.075f, ListenBondMemoryAlbumPalette.journalFlower)

    // Every page element shares this one -8 degree rotation about (0.50w, 0.56h), so coordinates
    // inside are given in the untilted frame and the book tilts as a unit.
    rotate(-8f, Offset(w * 0.50f, h * 0.56f)) {
        drawRoundRect(
            ListenBondMemoryAlbumPalette.journalCover,
            Offset(w * 0.08f, h * 0.28f),
            Size(w * 0.78f, h * 0.59f),
            CornerRadius(w * 0.055f, w * 0.055f)
        )
        // Same size as the cover but shifted 4% left and 6% up, so the cover shows below and to
        // the right of the paper as a back edge.
        drawRoundRect(
            ListenBondMemoryAlbumPalette.journalPaper,
            Offset(w * 0.04f, h * 0.22f),
            Size(w * 0.78f, h * 0.59f),
            CornerRadius(w * 0.055f, w * 0.055f)
        )
        drawRoundRect(
            ListenBondMemoryAlbumPalette.journalInset,
            Offset(w * 0.08f, h * 0.25f),
            Size(w * 0.70f, h * 0.53f),
            CornerRadius(w * 0.035f, w * 0.035f),
            style = Stroke(width = 1.2f.dp.toPx())
        )
        // This faint, slightly slanted line near 42% of the width splits the paper into two pages.
        drawLine(
            ListenBondMemoryAlbumPalette.journalInk.copy(alpha = 0.55f),
            Offset(w * 0.43f, h * 0.28f),
            Offset(w * 0.42f, h * 0.77f),
            strokeWidth = 1.2f.dp.toPx()
        )
        // Rules fall at 38%, 47% and 56% of the height, each with one segment on the left page and
        // one on the right.
        repeat(3) { index ->
            val y = h * (0.38f + index * 0.09f)
            drawLine(
                ListenBondMemoryAlbumPalette.journalLine,
                Offset(w * 0.13f, y),
                Offset(w * 0.37f, y),
                strokeWidth = 1f.dp.toPx()
            )
            drawLine(
                ListenBondMemoryAlbumPalette.journalLine,
                Offset(w * 0.48f, y),
                Offset(w * 0.70f, y),
                strokeWidth = 1f.dp.toPx()
            )
        }
        // The Stroke makes this heart an outline; the hearts drawn without one are filled.
        drawHeart(Offset(w * 0.29f, h * 0.65f), w * 0.11f, h * 0.10f, rose, Stroke(1.5f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        // A white frame, then a picture inset 2% of width and height inside it, then a sun on the
        // picture, in that order so each sits on top of the one before.
        drawRoundRect(
            ListenBondMemoryAlbumPalette.artWhite,
            Offset(w * 0.51f, h * 0.57f),
            Size(w * 0.19f, h * 0.15f),
            CornerRadius(3.dp.toPx(), 3.dp.toPx())
        )
        drawRect(
            ListenBondMemoryAlbumPalette.journalPhoto,
            Offset(w * 0.53f, h * 0.59f),
            Size(w * 0.15f, h * 0.09f)
        )
        drawCircle(
            ListenBondMemoryAlbumPalette.journalSun,
            radius = w * 0.018f,
            center = Offset(w * 0.63f, h * 0.63f)
        )
        drawLine(
            roseText.copy(alpha = 0.55f),
            Offset(w * 0.52f, h * 0.75f),
            Offset(w * 0.68f, h * 0.75f),
            strokeWidth = 1.dp.toPx()
        )
    }

    // The pencil has its own 36 degree rotation, drawn after the book so it lies across it.
    rotate(36f, Offset(w * 0.53f, h * 0.77f)) {
        drawRoundRect(
            ListenBondMemoryAlbumPalette.pencil,
            Offset(w * 0.47f, h * 0.73f),
            Size(w * 0.42f, h * 0.055f),
            CornerRadius(h * 0.025f, h * 0.025f)
        )
        // The wood band fills 76% to 84% of the width, near the right end of the body (47% to
        // 89%), and is drawn after the body so it shows over it.
        drawRoundRect(
            ListenBondMemoryAlbumPalette.pencilWood,
            Offset(w * 0.76f, h * 0.73f),
            Size(w * 0.08f, h * 0.055f),
            CornerRadius(h * 0.02f, h * 0.02f)
        )
    }
    // Drawn outside any rotate block, so this heart stays upright.
    drawHeart(Offset(w * 0.18f, h * 0.22f), w * 0.09f, h * 0.08f, rose.copy(alpha = 0.8f))
}

private fun DrawScope.drawMemoryCollection(w: Float, h: Float) {
    val rose = ListenBondMemoryAlbumPalette.rose
    rotate(-8f, Offset(w * 0.55f, h * 0.58f)) {
        drawRoundRect(
            ListenBondMemoryAlbumPalette.boxTop,
            Offset(w * 0.17f, h * 0.41f),
            Size(w * 0.70f, h * 0.45f),
            CornerRadius(w * 0.06f, w * 0.06f)
        )
        // The lid strip starts further left than the body and overlaps its top edge (35% to 47% of
        // the height against a body starting at 41%), so it reads as a lid.
        drawRoundRect(
            rose,
            Offset(w * 0.10f, h * 0.35f),
            Size(w * 0.74f, h * 0.12f),
            CornerRadius(w * 0.04f, w * 0.04f)
        )
        drawRoundRect(
            ListenBondMemoryAlbumPalette.boxInset,
            Offset(w * 0.19f, h * 0.43f),
            Size(w * 0.66f, h * 0.40f),
            CornerRadius(w * 0.045f, w * 0.045f),
            style = Stroke(1.3f.dp.toPx())
        )
        drawHeart(Offset(w * 0.51f, h * 0.54f), w * 0.20f, h * 0.20f, rose)
        drawRoundRect(ListenBondMemoryAlbumPalette.artWhite, Offset(w * 0.58f, h * 0.67f), Size(w * 0.21f, h * 0.17f), CornerRadius(2.dp.toPx(), 2.dp.toPx()))
        drawRect(ListenBondMemoryAlbumPalette.journalSea, Offset(w * 0.60f, h * 0.69f), Size(w * 0.17f, h * 0.10f))
    }
    // Upright heart outside the tilted box.
    drawHeart(Offset(w * 0.82f, h * 0.22f), w * 0.12f, h * 0.12f, rose)
}

private fun DrawScope.drawMemoryNote(w: Float, h: Float) {
    val journalPaper = ListenBondMemoryAlbumPalette.journalPaper
    val noteInk = ListenBondMemoryAlbumPalette.noteInk
    val rose = ListenBondMemoryAlbumPalette.rose
    rotate(7f, Offset(w * 0.55f, h * 0.53f)) {
        drawRoundRect(
            ListenBondMemoryAlbumPalette.journalCover,
            Offset(w * 0.15f, h * 0.12f),
            Size(w * 0.58f, h * 0.78f),
            CornerRadius(w * 0.045f, w * 0.045f)
        )
        // Same size as the cover, shifted 4% left and 4% up, so the cover edge shows below and to
        // the right.
        drawRoundRect(
            journalPaper,
            Offset(w * 0.11f, h * 0.08f),
            Size(w * 0.58f, h * 0.78f),
            CornerRadius(w * 0.045f, w * 0.045f)
        )
        // Five rules at 24%, 35.5%, 47%, 58.5% and 70% of the height.
        repeat(5) { index ->
            val y = h * (0.24f + index * 0.115f)
            drawLine(
                ListenBondMemoryAlbumPalette.noteLine,
                Offset(w * 0.20f, y),
                Offset(w * 0.59f, y),
                strokeWidth = 1.dp.toPx()
            )
        }
        // Four dots at 18%, 35%, 52% and 69% of the height sit on the paper's left edge at 10%
        // against its 11% start, so they straddle it.
        repeat(4) { index ->
            drawCircle(noteInk, radius = w * 0.022f, center = Offset(w * 0.10f, h * (0.18f + index * 0.17f)))
        }
        drawHeart(Offset(w * 0.43f, h * 0.52f), w * 0.13f, h * 0.12f, rose)
    }
    rotate(35f, Offset(w * 0.75f, h * 0.63f)) {
        drawRoundRect(ListenBondMemoryAlbumPalette.pencil, Offset(w * 0.70f, h * 0.50f), Size(w * 0.09f, h * 0.46f), CornerRadius(w * 0.04f, w * 0.04f))
        // The wood band covers 48% to 58% of the height and is drawn after the body, which starts
        // at 50%, so it caps the top end.
        drawRoundRect(ListenBondMemoryAlbumPalette.pencilWood, Offset(w * 0.70f, h * 0.48f), Size(w * 0.09f, h * 0.10f), CornerRadius(w * 0.03f, w * 0.03f))
    }
}

/**
 * An oval twice the radius wide and 0.84 times it tall, centred on center and rotated about it,
 * with a pale vein spanning 65% of the radius on each side.
 */
private fun DrawScope.drawLeaf(center: Offset, radius: Float, color: Color, angle: Float) {
    rotate(angle, center) {
        drawOval(color, topLeft = Offset(center.x - radius, center.y - radius * 0.42f), size = Size(radius * 2f, radius * 0.84f))
        drawLine(
            ListenBondMemoryAlbumPalette.artWhite.copy(alpha = 0.65f),
            Offset(center.x - radius * 0.65f, center.y),
            Offset(center.x + radius * 0.65f, center.y),
            strokeWidth = 1.dp.toPx()
        )
    }
}

/**
 * Five petals at 72 degree steps fill the full turn; each runs from 1.05 to 0.15 radii above
 * center, so the gap at the middle is covered by the 0.30 radius disc drawn last.
 */
private fun DrawScope.drawFlower(center: Offset, radius: Float, color: Color) {
    repeat(5) { index ->
        val angle = index * 72f
        rotate(angle, center) {
            drawOval(color, topLeft = Offset(center.x - radius * 0.38f, center.y - radius * 1.05f), size = Size(radius * 0.76f, radius * 0.90f))
        }
    }
    drawCircle(ListenBondMemoryAlbumPalette.flowerCenter, radius = radius * 0.30f, center = center)
}

private fun DrawScope.drawHeart(
    center: Offset,
    width: Float,
    height: Float,
    color: Color,
    style: Stroke? = null
) {
    // The path starts at the tip 0.42 height below center, curves up the left lobe to 0.72 above,
    // dips to the notch at 0.34 above, mirrors on the right and returns to the tip, so the shape
    // is not centred vertically on center.
    val path = Path().apply {
        moveTo(center.x, center.y + height * 0.42f)
        cubicTo(center.x - width * 0.90f, center.y - height * 0.12f, center.x - width * 0.72f, center.y - height * 0.72f, center.x - width * 0.28f, center.y - height * 0.72f)
        cubicTo(center.x - width * 0.04f, center.y - height * 0.72f, center.x, center.y - height * 0.50f, center.x, center.y - height * 0.34f)
        cubicTo(center.x, center.y - height * 0.50f, center.x + width * 0.04f, center.y - height * 0.72f, center.x + width * 0.28f, center.y - height * 0.72f)
        cubicTo(center.x + width * 0.72f, center.y - height * 0.72f, center.x + width * 0.90f, center.y - height * 0.12f, center.x, center.y + height * 0.42f)
        close()
    }
    // A null style fills the path; any Stroke outlines it instead.
    if (style == null) drawPath(path, color) else drawPath(path, color, style = style)
}
