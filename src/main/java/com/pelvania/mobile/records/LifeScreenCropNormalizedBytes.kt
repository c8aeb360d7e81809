/*
 * When invoked, returns the stored draft's bytes after passing them through
 * normalizeLifeScreenImageOrientation.
 */
package com.pelvania.mobile.records

import kotlinx.coroutines.CoroutineScope

internal class LifeScreenCropNormalizedBytes(
    private val draft: LifeScreenPhotoDraft,
) : suspend (CoroutineScope) -> ByteArray {
    override suspend fun invoke(scope: CoroutineScope): ByteArray = normalizeLifeScreenImageOrientation(draft.bytes)
}
