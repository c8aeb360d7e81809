/*
 * Chooses a random in-bounds top-left offset for a button, trying 24 random spots far enough from
 * the previous offset before falling back to the corners and center.
 */
package com.pelvania.mobile.coupon

import androidx.compose.ui.unit.IntOffset
import kotlin.random.Random

internal fun randomComfortVoucherLaterOffset(
    availableWidthPx: Int,
    availableHeightPx: Int,
    buttonWidthPx: Int,
    buttonHeightPx: Int,
    previous: IntOffset?,
    minMovementPx: Int,
    random: Random = Random.Default
): IntOffset {
    // Clamped to 0 when the button exceeds the area, which keeps the nextInt bounds positive.
    val maxX = (availableWidthPx - buttonWidthPx).coerceAtLeast(0)
    val maxY = (availableHeightPx - buttonHeightPx).coerceAtLeast(0)
    // Squared Long distance avoids sqrt and Int overflow.
    val minMovement = minMovementPx.coerceAtLeast(0).toLong()
    val minMovementSquared = minMovement * minMovement

    repeat(RANDOM_PLACEMENT_ATTEMPTS) {
        val candidate = IntOffset(
            x = random.nextInt(maxX + 1),
            y = random.nextInt(maxY + 1)
        )
        if (previous.isFarEnough(candidate, minMovementSquared)) {
            return candidate
        }
    }

    // Fall back to the four corners and the center of the available area
    val corners = listOf(
        IntOffset(0, 0),
        IntOffset(maxX, 0),
        IntOffset(0, maxY),
        IntOffset(maxX, maxY),
        IntOffset(maxX / 2, maxY / 2)
    )
    // Prefer far-enough fallbacks, then any that differ from previous, then (0,0), e.g. when maxX
    // and maxY are both 0.
    return corners.filter { corner -> previous.isFarEnough(corner, minMovementSquared) }
        .randomOrNull(random)
        ?: corners.filterNot { corner -> corner == previous }.randomOrNull(random)
        ?: corners.first()
}

private fun IntOffset?.isFarEnough(candidate: IntOffset, minMovementSquared: Long): Boolean {
    if (this == null) return true
    val dx = (candidate.x - x).toLong()
    val dy = (candidate.y - y).toLong()
    // Identical positions fail even with a zero minimum.
    return candidate != this && dx * dx + dy * dy >= minMovementSquared
}

private const val RANDOM_PLACEMENT_ATTEMPTS = 24
