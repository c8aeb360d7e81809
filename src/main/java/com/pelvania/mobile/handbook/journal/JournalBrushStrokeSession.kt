/*
 * Tracks one stroke at a time. start opens it with a first point, and add appends only while it is
 * open. finish optionally adds a release point, closes the stroke and returns the gathered points.
 * cancel closes it and discards them.
 */
package com.pelvania.mobile.handbook.journal

internal class JournalBrushStrokeSession {
    private val accumulator = JournalStrokePointAccumulator()
    private var started = false

    fun start(point: JournalStrokePoint): Boolean {
        // A second start while a stroke is open is refused, and its point is dropped.
        if (started) return false
        started = true
        accumulator.add(point)
        return true
    }

    fun add(point: JournalStrokePoint): Boolean {
        if (!started) return false
        return accumulator.add(point)
    }

    fun preview(): List<JournalStrokePoint> = accumulator.preview()

    fun finish(releasePoint: JournalStrokePoint? = null): List<JournalStrokePoint> {
        // Finishing without a start returns an empty list and leaves the accumulator untouched.
        if (!started) return emptyList()
        releasePoint?.let(accumulator::addFinal)
        started = false
        return accumulator.snapshot()
    }

    fun cancel() {
        started = false
        accumulator.clear()
    }
}
