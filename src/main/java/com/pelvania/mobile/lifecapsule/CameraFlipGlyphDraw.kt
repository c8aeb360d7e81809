/*
 * Draws a camera outline with two curved arrows pointing in opposite directions, all in
 * CouplePalette.textPrimary. Every position and size is a fraction of the canvas width or height,
 * so the glyph stretches to fill whatever size it is drawn at. Shapes are drawn in sequence: the
 * body, a small tab on top, then the left arc with its chevron and the right arc with its chevron.
 */
package com.pelvania.mobile.lifecapsule

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Being a (DrawScope) -> Unit, the object can be passed directly wherever a draw lambda is
 * expected.
 */
private object CameraFlipGlyphDraw : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        // Taking the stroke from the shorter side keeps line weight even on a non-square canvas;
        // on a 24 by 24 canvas this gives 2.64 px.
        val stroke = canvas.size.minDimension * 0.11f
        // The body spans 18% to 82% of the width and 26% to 68% of the height; both corner radii
        // come from the width.
        canvas.drawRoundRect(
            color = CouplePalette.textPrimary,
            topLeft = Offset(canvas.size.width * 0.18f, canvas.size.height * 0.26f),
            size = Size(canvas.size.width * 0.64f, canvas.size.height * 0.42f),
            cornerRadius = CornerRadius(canvas.size.width * 0.1f, canvas.size.width * 0.1f),
            style = Stroke(width = stroke),
        )
        // The tab spans 34% to 50% across and 17% to 26% down, so its lower edge sits on the
        // body's top edge at 26%.
        canvas.drawRoundRect(
            color = CouplePalette.textPrimary,
            topLeft = Offset(canvas.size.width * 0.34f, canvas.size.height * 0.17f),
            size = Size(canvas.size.width * 0.16f, canvas.size.height * 0.09f),
            cornerRadius = CornerRadius(canvas.size.width * 0.04f, canvas.size.width * 0.04f),
            style = Stroke(width = stroke),
        )
        // Compose measures angles clockwise from three o'clock, so 206° to 324° is the upper part
        // of this ellipse, whose centre is at (33%, 45%).
        canvas.drawArc(
            color = CouplePalette.textPrimary,
            startAngle = 206f,
            sweepAngle = 118f,
            useCenter = false,
            topLeft = Offset(canvas.size.width * 0.18f, canvas.size.height * 0.32f),
            size = Size(canvas.size.width * 0.30f, canvas.size.height * 0.26f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // This line and the next both start at (22%, 46%) and form the left chevron.
        canvas.drawLine(
            color = CouplePalette.textPrimary,
            start = Offset(canvas.size.width * 0.22f, canvas.size.height * 0.46f),
            end = Offset(canvas.size.width * 0.28f, canvas.size.height * 0.36f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        canvas.drawLine(
            color = CouplePalette.textPrimary,
            start = Offset(canvas.size.width * 0.22f, canvas.size.height * 0.46f),
            end = Offset(canvas.size.width * 0.33f, canvas.size.height * 0.47f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // The right arc mirrors the left one, running from 26° to 144° across the lower part of
        // its ellipse, centred at (66%, 48%).
        canvas.drawArc(
            color = CouplePalette.textPrimary,
            startAngle = 26f,
            sweepAngle = 118f,
            useCenter = false,
            topLeft = Offset(canvas.size.width * 0.52f, canvas.size.height * 0.36f),
            size = Size(canvas.size.width * 0.28f, canvas.size.height * 0.24f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // This line and the next share the point (78%, 48%) and form the right chevron.
        canvas.drawLine(
            color = CouplePalette.textPrimary,
            start = Offset(canvas.size.width * 0.78f, canvas.size.height * 0.48f),
            end = Offset(canvas.size.width * 0.67f, canvas.size.height * 0.48f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        canvas.drawLine(
            color = CouplePalette.textPrimary,
            start = Offset(canvas.size.width * 0.78f, canvas.size.height * 0.48f),
            end = Offset(canvas.size.width * 0.72f, canvas.size.height * 0.58f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}
