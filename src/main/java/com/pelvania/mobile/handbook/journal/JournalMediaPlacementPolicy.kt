/*
 * Sizes placed media so its longer edge is a fixed fraction of the page's longer edge, keeping the
 * source's proportions.
 */
package com.pelvania.mobile.handbook.journal

/**
 * Media placement starts at a stable readable size.
 */
fun calculateJournalMediaPlacementSize(
    pageWidth: Float,
    pageHeight: Float,
    sourceWidth: Float,
    sourceHeight: Float,
    longestEdgeFraction: Float = 0.48f,
): JournalMediaPlacementSize {
    // Non-finite or non-positive inputs fall back to defaults, so the division below never uses
    // zero or NaN.
    val safePageWidth = pageWidth.takeIf { it.isFinite() && it > 0f } ?: 1080f
    val safePageHeight = pageHeight.takeIf { it.isFinite() && it > 0f } ?: 1600f
    val safeSourceWidth = sourceWidth.takeIf { it.isFinite() && it > 0f } ?: 1f
    val safeSourceHeight = sourceHeight.takeIf { it.isFinite() && it > 0f } ?: 1f
    val sourceLongEdge = maxOf(safeSourceWidth, safeSourceHeight)
    val targetLongEdge = maxOf(safePageWidth, safePageHeight)
    val fraction = longestEdgeFraction.takeIf { it.isFinite() } ?: 0.48f
    // For example, a 1080×1600 page and a 4000×3000 source give a scale of 1600·0.48/4000 = 0.192,
    // which yields 768×576.
    val targetFraction = fraction.coerceIn(0.35f, 0.55f)
    val scale = targetLongEdge * targetFraction / sourceLongEdge
    // Each side is clamped on its own, to at most 82% of the page and at least 96, so clamping can
    // change the aspect ratio.
    return JournalMediaPlacementSize(
        width = (safeSourceWidth * scale).coerceAtMost(safePageWidth * 0.82f).coerceAtLeast(96f),
        height = (safeSourceHeight * scale).coerceAtMost(safePageHeight * 0.82f).coerceAtLeast(96f),
    )
}
