/*
 * Keeps decoded hero assets per resources and sample size for all callers, with one decode running
 * at a time.
 */
package com.pelvania.mobile.home.hero

import android.content.res.Resources
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

internal object HeroAssetCache {
    private val ready = ConcurrentHashMap<HeroAssetCacheKey, HeroAssets>()
    private val decodeMutex = Mutex()

    suspend fun getOrDecode(
        resources: Resources,
        sampleSize: Int,
        shouldCancel: () -> Boolean,
    ): HeroAssets? {
        val key = HeroAssetCacheKey(resources, sampleSize)
        ready[key]?.let { return it }
        return decodeMutex.withLock {
            // Rechecks under the lock so a waiting caller reuses what another caller just stored;
            // a null decode is not cached and is retried on the next call.
            ready[key] ?: decodeHeroAssets(resources, sampleSize, shouldCancel)?.also { assets ->
                ready[key] = assets
            }
        }
    }
}
