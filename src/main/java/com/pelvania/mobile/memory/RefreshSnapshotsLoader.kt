/*
 * Loads the cache snapshots and wraps them in a Result, so a failure is returned rather than
 * thrown.
 */
package com.pelvania.mobile.memory

import kotlinx.coroutines.CoroutineScope

internal class RefreshSnapshotsLoader(
    private val registry: PelvaniaCacheRegistry,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<List<CacheSnapshot>> = runCatching {
        registry.snapshots()
    }
}
