/*
 * Drives a timed facial-expression clip as a small state machine and reports, on each sample,
 * which atlas variant and fractional source frame to draw. startClickScore requests a clip and
 * picks variants round-robin. If a clip is already showing, the new one is queued as pending while
 * the current one springs back to an end frame. sample advances phases over time: it moves
 * AwaitingOpen to Playing once the blink is open, ends Playing at its deadline, and ends Returning
 * after its spring time, then starts the pending clip or goes Idle. All times are caller-supplied
 * nanoseconds, so every call must use the same clock.
 */
package com.pelvania.mobile.home.hero

internal class HeroClassicExpressionTrack {
    /**
     * Idle draws nothing; AwaitingOpen holds a started clip until the blink opens; Playing runs
     * the entry/hold/exit curve; Returning eases back to the first or last frame.
     */
    private enum class Phase {
        Idle,
        AwaitingOpen,
        Playing,
        Returning,
    }

    private var phase = Phase.Idle
    private var currentVariant = -1
    /**
     * This round-robin cursor advances once per accepted request, including requests that become
     * pending and are later overwritten.
     */
    private var nextVariant = 0
    private var startedAtNanos = 0L
    private var deadlineNanos = 0L
    private var returnStartedAtNanos = 0L
    /**
     * These fields record the frame and velocity (frames per second) where a return began;
     * returningFrameAt combines them with returnStartedAtNanos.
     */
    private var returnStartFrame = LastSourceFrame
    private var returnStartVelocity = 0f
    /**
     * At most one request is queued; a newer request overwrites it, and -1 means none.
     */
    private var pendingVariant = -1
    private var pendingDeadlineNanos = 0L

    /**
     * True in every phase except Idle, including AwaitingOpen and the return spring.
     */
    val blocksSpontaneousBlink: Boolean
        get() = phase != Phase.Idle

    fun startClickScore(
        activeNanos: Long,
        scoreDurationNanos: Long,
        deferUntilBlinkOpen: Boolean = false,
        minVisualDurationNanos: Long = 0L,
    ) {
        // Scores shorter than 390 ms are dropped before the variant cursor moves.
        if (scoreDurationNanos < MinDurationNanos) return
        val variant = nextVariant
        nextVariant = (nextVariant + 1) % VariantCount
        // The clip lasts the longer of the score and the minimum visual duration, capped at 1.4 s.
        // A 500 ms score with a 1.2 s minimum gives 1.2 s, and a 2 s score gives 1.4 s.
        val requested = maxOf(scoreDurationNanos, minVisualDurationNanos.coerceAtLeast(0L))
        val duration = requested.coerceAtMost(MaxDurationNanos)
        val deadline = activeNanos + duration
        // A clip at or within 0.001 of frame 95 has visually finished, so it is dropped and the
        // new clip starts at once instead of waiting behind a return.
        if (phase != Phase.Idle && currentFrameAt(activeNanos) >= LastSourceFrame - 0.001f) {
            phase = Phase.Idle
            currentVariant = -1
        }
        // From AwaitingOpen the waiting clip is replaced, not queued. With deferUntilBlinkOpen the
        // start time is reset when the blink opens, but the deadline set here stays.
        if (phase == Phase.Idle || phase == Phase.AwaitingOpen) {
            startNow(variant, activeNanos, deadline)
            if (deferUntilBlinkOpen) {
                phase = Phase.AwaitingOpen
            }
            return
        }

        pendingVariant = variant
        pendingDeadlineNanos = deadline
        // A return already in progress keeps its spring; only the pending clip changes.
        if (phase != Phase.Returning) {
            beginReturn(
                activeNanos = activeNanos,
                fromFrame = currentFrameAt(activeNanos),
                fromVelocity = currentFrameVelocityAt(activeNanos),
            )
        }
    }

    /**
     * A clip still waiting for the blink has shown nothing, so it is dropped outright. Otherwise
     * any pending clip is discarded, and the visible clip springs back from its current frame and
     * velocity.
     */
    fun cancel(activeNanos: Long) {
        if (phase == Phase.AwaitingOpen) {
            forceStatic()
            return
        }
        pendingVariant = -1
        pendingDeadlineNanos = 0L
        if (phase == Phase.Idle) return
        val frame = currentFrameAt(activeNanos)
        if (frame >= LastSourceFrame - 0.001f) {
            phase = Phase.Idle
            currentVariant = -1
        } else if (phase != Phase.Returning) {
            beginReturn(activeNanos, frame, currentFrameVelocityAt(activeNanos))
        }
    }

    /**
     * Resets every field to its initial value, ending any clip and pending request with no return
     * animation.
     */
    fun forceStatic() {
        phase = Phase.Idle
        currentVariant = -1
        startedAtNanos = 0L
        deadlineNanos = 0L
        returnStartedAtNanos = 0L
        returnStartFrame = LastSourceFrame
        returnStartVelocity = 0f
        pendingVariant = -1
        pendingDeadlineNanos = 0L
    }

    /**
     * Writes into a caller-owned object. blinkOpen controls when a waiting clip may start and when
     * a return may end.
     */
    fun sample(
        activeNanos: Long,
        out: MutableHeroClassicExpression,
        blinkOpen: Boolean = true,
    ) {
        when (phase) {
            Phase.Idle -> out.clear()

            Phase.AwaitingOpen -> sampleAwaitingOpen(activeNanos, out, blinkOpen)

            Phase.Playing -> samplePlaying(activeNanos, out, blinkOpen)

            Phase.Returning -> sampleReturning(activeNanos, out, blinkOpen)
        }
    }

    private fun sampleAwaitingOpen(
        activeNanos: Long,
        out: MutableHeroClassicExpression,
        blinkOpen: Boolean,
    ) {
        out.clear()
        // Waiting time counts against the deadline, so the clip is abandoned once less than 390 ms
        // remain. When the blink opens, startNow restarts timing from now but keeps the original
        // deadline, so the clip is compressed into the time left.
        val expiresInNanos = deadlineNanos - activeNanos
        if (expiresInNanos < MinDurationNanos) {
            forceStatic()
        } else if (blinkOpen) {
            startNow(currentVariant, activeNanos, deadlineNanos)
            samplePlaying(activeNanos, out, blinkOpen)
        }
    }

    private fun samplePlaying(
        activeNanos: Long,
        out: MutableHeroClassicExpression,
        blinkOpen: Boolean,
    ) {
        val frame = playingFrameAt(activeNanos)
        // At or past the deadline the clip hands straight to the pending clip or Idle with no
        // return, and the computed frame is not written.
        if (activeNanos >= deadlineNanos) {
            finishReturnOrPending(activeNanos, out, blinkOpen)
        } else {
            out.active = true
            out.variantIndex = currentVariant
            out.sourceFrame = frame
        }
    }

    private fun sampleReturning(
        activeNanos: Long,
        out: MutableHeroClassicExpression,
        blinkOpen: Boolean,
    ) {
        val elapsedNanos = activeNanos - returnStartedAtNanos
        // A return lasts at least 180 ms. While the blink is closed it stays on its target frame
        // until the blink opens or 450 ms have passed.
        if (elapsedNanos >= ReturnNanos && (blinkOpen || elapsedNanos >= MaxReturnWithBlinkNanos)) {
            finishReturnOrPending(activeNanos, out, blinkOpen)
        } else {
            out.active = true
            out.variantIndex = currentVariant
            out.sourceFrame = returningFrameAt(activeNanos)
        }
    }

    private fun finishReturnOrPending(
        activeNanos: Long,
        out: MutableHeroClassicExpression,
        blinkOpen: Boolean,
    ) {
        val variant = pendingVariant
        val deadline = pendingDeadlineNanos
        pendingVariant = -1
        pendingDeadlineNanos = 0L
        // A pending clip needs at least 390 ms before its own deadline, because time spent
        // returning counts against it.
        if (variant < 0 || deadline - activeNanos < MinDurationNanos) {
            phase = Phase.Idle
            currentVariant = -1
            out.clear()
        } else {
            startNow(variant, activeNanos, deadline)
            if (blinkOpen) {
                samplePlaying(activeNanos, out, blinkOpen)
            } else {
                // With the blink closed, the pending clip waits in AwaitingOpen while its deadline
                // keeps running.
                phase = Phase.AwaitingOpen
                out.clear()
            }
        }
    }

    private fun beginReturn(
        activeNanos: Long,
        fromFrame: Float,
        fromVelocity: Float,
    ) {
        phase = Phase.Returning
        returnStartedAtNanos = activeNanos
        // The frame is clamped to 0..95 and a non-finite velocity becomes 0, so the spring never
        // starts from NaN or infinity.
        returnStartFrame = fromFrame.coerceIn(0f, LastSourceFrame)
        returnStartVelocity = fromVelocity.takeIf { it.isFinite() } ?: 0f
    }

    private fun startNow(
        variant: Int,
        activeNanos: Long,
        deadline: Long,
    ) {
        phase = Phase.Playing
        currentVariant = variant
        startedAtNanos = activeNanos
        deadlineNanos = deadline
    }

    /**
     * Idle reports the last frame, which makes startClickScore and cancel treat it as finished;
     * AwaitingOpen reports the first frame.
     */
    private fun currentFrameAt(activeNanos: Long): Float = when (phase) {
        Phase.Idle -> LastSourceFrame
        Phase.AwaitingOpen -> FirstSourceFrame
        Phase.Playing -> playingFrameAt(activeNanos)
        Phase.Returning -> returningFrameAt(activeNanos)
    }

    private fun currentFrameVelocityAt(activeNanos: Long): Float = when (phase) {
        Phase.Idle, Phase.AwaitingOpen -> 0f
        Phase.Playing -> playingFrameVelocityAt(activeNanos)
        Phase.Returning -> returningFrameVelocityAt(activeNanos)
    }

    private fun returningFrameAt(activeNanos: Long): Float {
        // A clip interrupted during entry (below frame 12) springs back to frame 0, and any later
        // clip goes forward to 95. Time is passed in seconds with ReturnOmega 32, and the result
        // snaps to the target once 180 ms have elapsed.
        val target = if (returnStartFrame < HoldStartSourceFrame) FirstSourceFrame else LastSourceFrame
        val elapsedNanos = (activeNanos - returnStartedAtNanos).coerceAtLeast(0L)
        if (elapsedNanos >= ReturnNanos) return target
        return HeroMotionMath.criticalDampedPosition(
            returnStartFrame,
            returnStartVelocity,
            target,
            ReturnOmega,
            elapsedNanos / 1_000_000_000f,
        ).coerceIn(0f, LastSourceFrame)
    }

    private fun returningFrameVelocityAt(activeNanos: Long): Float {
        val elapsedNanos = (activeNanos - returnStartedAtNanos).coerceAtLeast(0L)
        if (elapsedNanos >= ReturnNanos) return 0f
        val target = if (returnStartFrame < HoldStartSourceFrame) FirstSourceFrame else LastSourceFrame
        return HeroMotionMath.criticalDampedVelocity(
            returnStartFrame,
            returnStartVelocity,
            target,
            ReturnOmega,
            elapsedNanos / 1_000_000_000f,
        ).takeIf { it.isFinite() } ?: 0f
    }

    private fun playingFrameAt(activeNanos: Long): Float {
        // Durations up to 1.06 s (entry plus exit) leave no room for the hold. The entry then gets
        // a proportional share, and the clip goes 0→12 then 12→95. For example, 800 ms gives
        // entryEnd = 800·500/1060 ≈ 377.4 ms and an exit of about 422.6 ms; the clamp keeps both
        // parts at least 1 ns long.
        val durationNanos = (deadlineNanos - startedAtNanos).coerceAtLeast(1L)
        if (durationNanos <= EntryDurationNanos + ExitDurationNanos) {
            val entryEnd = (durationNanos * EntryDurationNanos / (EntryDurationNanos + ExitDurationNanos))
                .coerceIn(1L, (durationNanos - 1L).coerceAtLeast(1L))
            val exitStart = startedAtNanos + entryEnd
            return if (activeNanos < exitStart) {
                val progress = ((activeNanos - startedAtNanos).toFloat() / entryEnd).coerceIn(0f, 1f)
                HeroMotionMath.smoothLerp(FirstSourceFrame, HoldStartSourceFrame, progress)
            } else {
                val progress = ((activeNanos - exitStart).toFloat() / (durationNanos - entryEnd).coerceAtLeast(1L))
                    .coerceIn(0f, 1f)
                HeroMotionMath.smoothLerp(HoldStartSourceFrame, LastSourceFrame, progress)
            }
        }

        // Longer clips use a 500 ms entry from 0 to 12, a hold from 12 to 46 across the middle,
        // and a final 560 ms from 46 to 95. For a 1.4 s clip the hold runs from 0.5 s to 0.84 s.
        val exitStart = deadlineNanos - ExitDurationNanos
        if (activeNanos < startedAtNanos + EntryDurationNanos) {
            val progress = ((activeNanos - startedAtNanos) / EntryDurationNanos.toFloat()).coerceIn(0f, 1f)
            return HeroMotionMath.smoothLerp(FirstSourceFrame, HoldStartSourceFrame, progress)
        }
        if (activeNanos < exitStart) {
            val progress = ((activeNanos - startedAtNanos - EntryDurationNanos).toFloat() /
                (exitStart - startedAtNanos - EntryDurationNanos).coerceAtLeast(1L)).coerceIn(0f, 1f)
            return HeroMotionMath.smoothLerp(HoldStartSourceFrame, HoldEndSourceFrame, progress)
        }
        val progress = ((activeNanos - exitStart).toFloat() / (deadlineNanos - exitStart).coerceAtLeast(1L))
            .coerceIn(0f, 1f)
        return HeroMotionMath.smoothLerp(HoldEndSourceFrame, LastSourceFrame, progress)
    }

    /**
     * Uses the same segment boundaries as playingFrameAt, so the velocity handed to beginReturn
     * belongs to the segment the frame is in.
     */
    private fun playingFrameVelocityAt(activeNanos: Long): Float {
        val durationNanos = (deadlineNanos - startedAtNanos).coerceAtLeast(1L)
        if (durationNanos <= EntryDurationNanos + ExitDurationNanos) {
            val entryEnd = (durationNanos * EntryDurationNanos / (EntryDurationNanos + ExitDurationNanos))
                .coerceIn(1L, (durationNanos - 1L).coerceAtLeast(1L))
            val exitStart = startedAtNanos + entryEnd
            return if (activeNanos < exitStart) {
                smoothLerpVelocity(
                    valueFrom = FirstSourceFrame,
                    valueTo = HoldStartSourceFrame,
                    durationNanos = entryEnd,
                    elapsedNanos = activeNanos - startedAtNanos,
                )
            } else {
                smoothLerpVelocity(
                    valueFrom = HoldStartSourceFrame,
                    valueTo = LastSourceFrame,
                    durationNanos = (durationNanos - entryEnd).coerceAtLeast(1L),
                    elapsedNanos = activeNanos - exitStart,
                )
            }
        }

        val exitStart = deadlineNanos - ExitDurationNanos
        return when {
            activeNanos < startedAtNanos + EntryDurationNanos -> smoothLerpVelocity(
                valueFrom = FirstSourceFrame,
                valueTo = HoldStartSourceFrame,
                durationNanos = EntryDurationNanos,
                elapsedNanos = activeNanos - startedAtNanos,
            )

            activeNanos < exitStart -> smoothLerpVelocity(
                valueFrom = HoldStartSourceFrame,
                valueTo = HoldEndSourceFrame,
                durationNanos = (exitStart - startedAtNanos - EntryDurationNanos).coerceAtLeast(1L),
                elapsedNanos = activeNanos - startedAtNanos - EntryDurationNanos,
            )

            else -> smoothLerpVelocity(
                valueFrom = HoldEndSourceFrame,
                valueTo = LastSourceFrame,
                durationNanos = (deadlineNanos - exitStart).coerceAtLeast(1L),
                elapsedNanos = activeNanos - exitStart,
            )
        }
    }

    private fun smoothLerpVelocity(
        valueFrom: Float,
        valueTo: Float,
        durationNanos: Long,
        elapsedNanos: Long,
    ): Float {
        // The fraction is clamped to 0..1, so velocity is zero outside the segment. The peak, at
        // fraction 0.5, is 1.875·(valueTo−valueFrom)/duration; for the 500 ms entry from 0 to 12
        // that is 45 frames per second.
        val duration = durationNanos.coerceAtLeast(1L) / 1_000_000_000f
        val fraction = (elapsedNanos.coerceAtLeast(0L) / 1_000_000_000f / duration)
            .coerceIn(0f, 1f)
        val inverse = 1f - fraction
        // Derivative of the smoothLerp easing, in source frames per second.
        return (valueTo - valueFrom) * (30f * fraction * fraction * inverse * inverse) / duration
    }

    companion object {
        /**
         * Tied to the atlas, so round-robin indices stay within its seven variants.
         */
        const val VariantCount = HeroClassicExpressionAtlas.VariantCount
        const val MinDurationNanos = 390_000_000L
        const val MaxDurationNanos = 1_400_000_000L
        const val EntryDurationNanos = 500_000_000L
        const val ExitDurationNanos = 560_000_000L
        const val ReadablePacingDurationNanos = 1_280_000_000L
        /**
         * ReturnNanos is the spring's length; MaxReturnWithBlinkNanos caps how long a closed blink
         * can extend a return.
         */
        const val ReturnNanos = 180_000_000L
        const val MaxReturnWithBlinkNanos = 450_000_000L
        private const val ReturnOmega = 32f
        const val FirstSourceFrame = 0f
        /**
         * These are the source frames that bound the curve: entry ends at 12, the hold spans 12 to
         * 46, and the exit ends at 95.
         */
        const val HoldStartSourceFrame = 12f
        const val HoldEndSourceFrame = 46f
        const val ExitStartSourceFrame = 46f
        const val LastSourceFrame = 95f
    }
}
