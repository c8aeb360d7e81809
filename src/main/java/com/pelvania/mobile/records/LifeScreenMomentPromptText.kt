/*
 * Fits a short prompt into a fixed box, first by picking a smaller font and, if no size fits, by
 * shrinking the drawn text. The composable derives pixel constraints from the box and asks
 * measureLifeScreenMomentPrompt for a result, remembered until the text, style, constraints or
 * density change. The measurer tries sizes from 10 down to 5 sp, each with a line height of 1.25
 * times the size, and keeps the first one that wraps into at most two lines without overflow. If
 * none fits, it measures the whole text unwrapped at 5 sp, and
 * lifeScreenMomentPromptScaleToSafeArea gives the shrink factor that the composable applies in a
 * graphics layer.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

/**
 * The same cap is used when measuring candidates and when drawing the fitted text, so the two must
 * agree.
 */
internal const val LIFE_SCREEN_MOMENT_PROMPT_MAX_LINES = 2

/**
 * Sizes in sp, tried in list order, so they must stay sorted from largest to smallest; the last
 * entry is the fallback size.
 */
private val lifeScreenMomentPromptFontSizes =
    listOf(10f, 9.5f, 9f, 8.5f, 8f, 7.5f, 7f, 6.5f, 6f, 5.5f, 5f)

@Composable
internal fun LifeScreenMomentPromptText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle,
) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(
        modifier = modifier
            .clip(RectangleShape)
            .padding(horizontal = 3.dp, vertical = 1.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Takes a further 6 dp off the width and 2 dp off the height, matching the padding
        // amounts, and keeps at least 1 px. For example, a maxWidth of 100 dp at density 2 gives
        // 188 px.
        val safeWidthPx = with(density) { (maxWidth - 6.dp).roundToPx() }.coerceAtLeast(1)
        val safeHeightPx = with(density) { (maxHeight - 2.dp).roundToPx() }.coerceAtLeast(1)
        val constraints = Constraints(
            maxWidth = safeWidthPx,
            maxHeight = safeHeightPx,
        )
        // Density and fontScale are keys because sp sizes map to different pixel sizes under them;
        // a change to any key re-runs the measuring loop.
        val measurement = remember(
            text,
            style,
            constraints,
            density.density,
            density.fontScale,
        ) {
            measureLifeScreenMomentPrompt(
                textMeasurer = textMeasurer,
                text = text,
                baseStyle = style,
                constraints = constraints,
            )
        }
        // The fallback Text is laid out at its full unwrapped size through requiredWidth and
        // requiredHeight, and is only shrunk at draw time. The clip on the box hides any layout
        // bounds that spill past it.
        if (measurement.usesFullTextFallback) {
            // Single unwrapped line, scaled down from the left edge to fit the safe area.
            Text(
                text = text,
                color = style.color,
                style = measurement.style,
                overflow = TextOverflow.Clip,
                maxLines = Int.MAX_VALUE,
                softWrap = false,
                modifier = Modifier
                    .wrapContentWidth(align = Alignment.Start, unbounded = true)
                    .requiredWidth(with(density) { measurement.fallbackWidthPx.toDp() })
                    .requiredHeight(with(density) { measurement.fallbackHeightPx.toDp() })
                    .graphicsLayer {
                        scaleX = measurement.fallbackScale
                        scaleY = measurement.fallbackScale
                        // An origin of (0, 0.5) keeps the scaled text on the left edge and
                        // vertically centred, in line with the box's CenterStart alignment.
                        transformOrigin = TransformOrigin(0f, 0.5f)
                    },
            )
        } else {
            // The chosen size was checked against constraints no larger than this box, with the
            // same two-line limit.
            Text(
                text = text,
                color = style.color,
                style = measurement.style,
                overflow = TextOverflow.Clip,
                maxLines = LIFE_SCREEN_MOMENT_PROMPT_MAX_LINES,
                softWrap = true,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Returns only a style when some candidate size fits, and otherwise also returns the unwrapped
 * size and scale used by the fallback branch.
 */
private fun measureLifeScreenMomentPrompt(
    textMeasurer: TextMeasurer,
    text: String,
    baseStyle: TextStyle,
    constraints: Constraints,
): LifeScreenMomentPromptMeasurement {
    val measuredText = AnnotatedString(text)

    // Largest font size whose layout fits the constraints without overflowing.
    val fittedStyle = lifeScreenMomentPromptFontSizes.asSequence()
        .map { fontSize ->
            baseStyle.copy(
                fontSize = fontSize.sp,
                lineHeight = (fontSize * 1.25f).sp,
            )
        }
        .firstOrNull { candidate ->
            val measured = textMeasurer.measure(
                text = measuredText,
                style = candidate,
                softWrap = true,
                maxLines = LIFE_SCREEN_MOMENT_PROMPT_MAX_LINES,
                overflow = TextOverflow.Clip,
                constraints = constraints,
            )
            // A candidate is rejected if its layout overflows the width or the height.
            !measured.didOverflowWidth && !measured.didOverflowHeight
        }
    if (fittedStyle != null) {
        return LifeScreenMomentPromptMeasurement(style = fittedStyle)
    }

    // Nothing fits: measure the full text at the smallest size and compute a scale for it.
    val fallbackFontSize = lifeScreenMomentPromptFontSizes.last()
    val fallbackStyle = baseStyle.copy(
        fontSize = fallbackFontSize.sp,
        lineHeight = (fallbackFontSize * 1.25f).sp,
    )
    // Empty Constraints are unbounded, so the layout reports the text's natural unwrapped size.
    val fullTextLayout = textMeasurer.measure(
        text = measuredText,
        style = fallbackStyle,
        softWrap = false,
        maxLines = Int.MAX_VALUE,
        overflow = TextOverflow.Clip,
        constraints = Constraints(),
    )
    // The floor of 1 px keeps requiredWidth and requiredHeight non-zero for empty text.
    val fallbackWidthPx = fullTextLayout.size.width.coerceAtLeast(1)
    val fallbackHeightPx = fullTextLayout.size.height.coerceAtLeast(1)
    return LifeScreenMomentPromptMeasurement(
        style = fallbackStyle,
        fallbackWidthPx = fallbackWidthPx,
        fallbackHeightPx = fallbackHeightPx,
        fallbackScale = lifeScreenMomentPromptScaleToSafeArea(
            safeWidthPx = constraints.maxWidth,
            safeHeightPx = constraints.maxHeight,
            fullWidthPx = fallbackWidthPx,
            fullHeightPx = fallbackHeightPx,
        ),
    )
}

/**
 * Takes the ratio of safe size to full size on each axis, uses the smaller ratio so both axes fit,
 * and caps it at 1 so text is never enlarged. Inputs are floored at 1 to avoid dividing by zero.
 * For example, a safe area of 100×20 and text of 250×16 give min(0.4, 1.25) = 0.4.
 */
internal fun lifeScreenMomentPromptScaleToSafeArea(
    safeWidthPx: Int,
    safeHeightPx: Int,
    fullWidthPx: Int,
    fullHeightPx: Int,
): Float {
    val safeWidth = safeWidthPx.coerceAtLeast(1)
    val safeHeight = safeHeightPx.coerceAtLeast(1)
    val fullWidth = fullWidthPx.coerceAtLeast(1)
    val fullHeight = fullHeightPx.coerceAtLeast(1)
    return min(
        safeWidth.toFloat() / fullWidth,
        safeHeight.toFloat() / fullHeight,
    ).coerceAtMost(1f)
}
