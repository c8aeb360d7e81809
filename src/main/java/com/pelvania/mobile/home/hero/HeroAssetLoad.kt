/*
 * Decodes hero assets through HeroAssetCache, which stops when the shared cancelled flag is set,
 * and stores the result, null included, in handoff before returning it.
 */
package com.pelvania.mobile.home.hero

import android.content.res.Resources
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal suspend fun loadHeroAssets(
    resources: Resources,
    shellSampleSize: Int,
    cancelled: AtomicBoolean,
    handoff: AtomicReference<HeroAssets?>,
): HeroAssets? {
    val assets = HeroAssetCache.getOrDecode(
        resources = resources,
        sampleSize = shellSampleSize,
        shouldCancel = { cancelled.get() },
    )
    handoff.set(assets)
    return assets
}
