/*
 * Tracks whether a brush stroke has started and sorts each pointer update into continue, release
 * or cancel; markStrokeStarted sets the flag, and finishRelease or cancel clears it.
 */
package com.pelvania.mobile.handbook.journal

class JournalBrushGestureArbiter {
  private var strokeStarted = false

  fun hasStarted(): Boolean = strokeStarted

  fun markStrokeStarted() {
    strokeStarted = true
  }

  fun finishRelease(): Boolean {
    val finished = strokeStarted
    strokeStarted = false
    return finished
  }

  internal fun classifyPointer(
    pointerPresent: Boolean,
    pointerStillPressed: Boolean,
    pointerConsumed: Boolean,
  ): JournalBrushPointerPhase = when {
    !pointerPresent -> JournalBrushPointerPhase.CANCEL
    // Release is tested before consumption, so a lifted pointer counts as RELEASE even when it was
    // consumed.
    !pointerStillPressed -> JournalBrushPointerPhase.RELEASE
    pointerConsumed -> JournalBrushPointerPhase.CANCEL
    else -> JournalBrushPointerPhase.CONTINUE
  }

  fun cancel() {
    strokeStarted = false
  }
}
