/*
 * Adapts a three-argument function type to HeroHostRuntime.onFrame and passes all its arguments
 * through unchanged.
 */
package com.pelvania.mobile.home.hero

internal class HeroFrameCallback(
    private val runtime: HeroHostRuntime,
) : (Long, Long, Boolean) -> Unit {
    override fun invoke(sessionEpoch: Long, frameSequence: Long, stateChanged: Boolean) {
        runtime.onFrame(sessionEpoch, frameSequence, stateChanged)
    }
}
