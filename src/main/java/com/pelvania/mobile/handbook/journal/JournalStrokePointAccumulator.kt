package com.pelvania.mobile.handbook.journal

import java.util.Collections

/**
 * Collects stroke points during a gesture without retaining duplicate adjacent samples.
 */
class JournalStrokePointAccumulator {
    private val points = mutableListOf<JournalStrokePoint>()
    /**
     * This view reflects every later add and clear.
     */
    private val previewPoints: List<JournalStrokePoint> = Collections.unmodifiableList(points)

    /**
     * Only an exact repeat of the last point is dropped, returning false; earlier repeats are
     * kept.
     */
    fun add(point: JournalStrokePoint): Boolean =
        if (points.lastOrNull() == point) false else points.add(point)

    // The release point goes through the same duplicate check as every other sample.
    fun addFinal(point: JournalStrokePoint): Boolean = add(point)

    /**
     * Independent copy, unaffected by later adds or clear.
     */
    fun snapshot(): List<JournalStrokePoint> = points.toList()

    // Read-only live view of the collected points; no copy is made.
    fun preview(): List<JournalStrokePoint> = previewPoints

    fun clear() = points.clear()
}
