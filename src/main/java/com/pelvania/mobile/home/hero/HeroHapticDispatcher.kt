/*
 * Plays a virtual-key haptic at most once per frame, identified by session epoch and frame
 * sequence, and at most once per 350 ms.
 */
package com.pelvania.mobile.home.hero

import android.view.HapticFeedbackConstants
import android.view.View

internal class HeroHapticDispatcher {
    private var lastEpoch: Long = -1L
    private var lastFrameSequence: Long = -1L
    private var lastElapsedNanos: Long? = null

    fun dispatch(
        frame: MutableHeroFrame,
        view: View,
        elapsedNanos: Long,
        beforeHaptic: (Long) -> Unit,
    ) {
        val alreadySeen = lastEpoch == frame.sessionEpoch && lastFrameSequence == frame.frameSequence
        if (alreadySeen) return
        lastEpoch = frame.sessionEpoch
        lastFrameSequence = frame.frameSequence
        // The frame was already marked as seen above, so a frame with no cue is never checked
        // again.
        if (frame.hapticCue == null) return
        // Haptics are throttled to at most one every 350 ms.
        if (lastElapsedNanos?.let { elapsedNanos - it < 350_000_000L } == true) return
        // This updates only when a haptic actually fires, so the 350 ms window counts from the
        // last haptic played.
        lastElapsedNanos = elapsedNanos
        beforeHaptic(elapsedNanos)
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }
}
