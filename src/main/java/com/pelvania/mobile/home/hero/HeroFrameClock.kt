/*
 * Turns frame timestamps into publish, skip or recover ticks, and adds only ordinary gaps to
 * activeNanos. With outputHz 0, every frame whose timestamp advances publishes. With 30, the
 * leftover time is carried over so publishes land about every 33.3 ms.
 */
package com.pelvania.mobile.home.hero

internal class HeroFrameClock(private val outputHz: Int = 0) {
    var activeNanos = 0L
        private set

    private var hasPreviousFrame = false
    private var previousFrameNanos = 0L
    private var publishRemainderNanos = 0L

    init {
        require(outputHz == 0 || outputHz == 30)
    }

    fun sample(frameNanos: Long): HeroFrameTick {
        val last = previousFrameNanos
        if (!hasPreviousFrame) {
            previousFrameNanos = frameNanos
            hasPreviousFrame = true
            return HeroFrameTick.Publish
        }

        val delta = frameNanos - last
        // Repeated or backward timestamps are skipped and keep the old baseline.
        if (delta <= 0L) return HeroFrameTick.Skip

        previousFrameNanos = frameNanos

        // Gaps longer than 250 ms are treated as a stall and restart the cadence.
        if (delta > 250_000_000L) {
            publishRemainderNanos = 0L
            return HeroFrameTick.Recover
        }

        activeNanos += delta
        if (outputHz == 0) return HeroFrameTick.Publish

        publishRemainderNanos += delta
        val interval = 1_000_000_000L / outputHz
        // The +1 absorbs the truncated 33,333,333 ns interval. Example: two 16.7 ms frames reach
        // 33.4 ms, publish, and carry 66,667 ns forward.
        if (publishRemainderNanos + 1L < interval) return HeroFrameTick.Skip

        publishRemainderNanos %= interval
        return HeroFrameTick.Publish
    }

    fun pause() {
        hasPreviousFrame = false
        publishRemainderNanos = 0L
    }
}
