/*
 * Holds an axis-aligned pixel rectangle as an origin and a size, derives its right and bottom
 * edges, and tests containment and overlap.
 */
package com.pelvania.mobile.records

data class LifeScreenMomentRect(
    val leftPx: Float,
    val topPx: Float,
    val widthPx: Float,
    val heightPx: Float,
) {
    val rightPx: Float get() = leftPx + widthPx
    val bottomPx: Float get() = topPx + heightPx

    fun isInside(container: LifeScreenMomentRect): Boolean =
        leftPx >= container.leftPx &&
            topPx >= container.topPx &&
            rightPx <= container.rightPx &&
            bottomPx <= container.bottomPx

    /**
     * Strict comparisons mean rectangles that only share an edge do not overlap, while isInside
     * counts shared edges as inside.
     */
    fun overlaps(other: LifeScreenMomentRect): Boolean =
        leftPx < other.rightPx &&
            rightPx > other.leftPx &&
            topPx < other.bottomPx &&
            bottomPx > other.topPx
}
