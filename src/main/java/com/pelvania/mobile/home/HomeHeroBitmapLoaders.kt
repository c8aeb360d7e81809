/*
 * Suspend entry points that delegate hero bitmap decoding. One decodes a resource at a target size
 * with a source divisor, and the other decodes a keyed sprite frame and caches it; both return the
 * delegate's nullable result.
 */
package com.pelvania.mobile.home

import android.content.res.Resources
import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun loadHomeHeroBitmap(
    resources: Resources,
    resId: Int,
    targetDimensionPx: Int,
    sourceDimensionDivisor: Int,
): ImageBitmap? = decodeHomeHeroBitmap(resources, resId, targetDimensionPx, sourceDimensionDivisor)

internal suspend fun decodeHeroSpriteFrameAsync(
    resources: Resources,
    cacheKey: HomeHeroSpriteFrameKey,
): ImageBitmap? = decodeAndCacheHomeHeroSpriteFrame(resources, cacheKey)
