/*
 * Runs the clock on each Compose frame until the coroutine is cancelled, and passes every tick
 * that is not skipped to onFrame with active time, device realtime and whether a stall was
 * recovered. The clock is paused before the loop starts and on every exit, so the next run
 * restarts its cadence.
 */
package com.pelvania.mobile.home.hero

import android.os.SystemClock
import androidx.compose.runtime.withFrameNanos
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

class HeroFrameDriver(outputHz: Int = 0) {
    private val clock = HeroFrameClock(outputHz)

    suspend fun run(onFrame: (activeNanos: Long, realtimeNanos: Long, recovered: Boolean) -> Unit) {
        clock.pause()
        try {
            while (coroutineContext.isActive) {
                withFrameNanos { frameNanos ->
                    val result = clock.sample(frameNanos)
                    if (result != HeroFrameTick.Skip) {
                        onFrame(
                            clock.activeNanos,
                            SystemClock.elapsedRealtimeNanos(),
                            result == HeroFrameTick.Recover,
                        )
                    }
                }
            }
        } catch (throwable: Throwable) {
            clock.pause()
            throw throwable
        }
        clock.pause()
    }
}
