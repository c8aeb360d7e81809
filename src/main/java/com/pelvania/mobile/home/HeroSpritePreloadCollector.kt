/*
 * Flow collector that preloads a run of hero sprite frames on the IO dispatcher for each emitted
 * value.
 */
package com.pelvania.mobile.home

import android.content.res.Resources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class HeroSpritePreloadCollector(
    private val resources: Resources,
    private val frameSourceResId: Int,
    private val frameSourceCount: Int,
    private val heroExpressionSizePx: Int,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The call suspends until the preload finishes, so the flow cannot deliver its next value
        // before then.
        withContext(Dispatchers.IO) {
            preloadHomeHeroSpriteFrames(
                resources = resources,
                resId = frameSourceResId,
                startFrame = value * 2,
                frameCount = frameSourceCount,
                maxDimensionPx = heroExpressionSizePx,
            )
        }
    }
}
