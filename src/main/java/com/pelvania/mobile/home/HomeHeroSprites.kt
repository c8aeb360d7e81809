package com.pelvania.mobile.home

import android.content.res.Resources
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.pelvania.mobile.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Frame bounds in a sprite sheet laid out as a grid of `columns` equal cells per row, frames in
 * reading order. Cells are square: the cell width is width / columns.
 */
internal fun homeHeroSpriteFrameBoundsIn(width: Int, height: Int, columns: Int, frameIndex: Int): HomeHeroSpriteFrameBounds {
    val cell = (width / columns.coerceAtLeast(1)).coerceAtLeast(1)
    val left = (frameIndex % columns) * cell
    val top = (frameIndex / columns) * cell
    return HomeHeroSpriteFrameBounds(left, top.coerceAtMost(height), (left + cell).coerceAtMost(width), (top + cell).coerceAtMost(height))
}

/**
 * Largest power of two that keeps the decoded frame at least targetDimensionPx wide.
 */
internal fun homeHeroInSampleSize(sourceDimensionPx: Int, targetDimensionPx: Int): Int {
    var sampleSize = 1
    while (targetDimensionPx > 0 && sourceDimensionPx / (sampleSize * 2) >= targetDimensionPx) {
        sampleSize *= 2
    }
    return sampleSize
}

internal suspend fun decodeAndCacheHomeHeroSpriteFrame(resources: Resources, cacheKey: HomeHeroSpriteFrameKey): ImageBitmap? {
    HomeHeroSpriteDecoderCache.getFrame(cacheKey)?.let { return it }
    val decoded = withContext(Dispatchers.IO) {
        HomeHeroSpriteDecoderCache.decodeFrame(resources, cacheKey.resId, cacheKey.targetDimensionPx, cacheKey.frameIndex)
    } ?: return null
    HomeHeroSpriteDecoderCache.putFrameIfCurrent(cacheKey, decoded)
    return decoded.bitmap
}

/**
 * Decodes frames startFrame until frameCount into the frame cache; frames already cached are
 * skipped.
 */
internal suspend fun preloadHomeHeroSpriteFrames(
    resources: Resources,
    resId: Int,
    startFrame: Int,
    frameCount: Int,
    maxDimensionPx: Int,
) {
    for (frame in startFrame.coerceAtLeast(0) until frameCount) {
        decodeAndCacheHomeHeroSpriteFrame(resources, HomeHeroSpriteFrameKey(resId, frame, maxDimensionPx))
    }
}

internal suspend fun awaitHomeHeroSpriteFrameReady(resources: Resources, key: HomeHeroSpriteFrameKey): Boolean =
    decodeAndCacheHomeHeroSpriteFrame(resources, key) != null

/**
 * Decodes a whole hero bitmap, subsampled toward targetDimensionPx after dividing the source
 * width by sourceDimensionDivisor (the number of frames side by side). The shell and idle-face
 * bitmaps are kept in HomeHeroBitmapCache for their target size.
 */
internal suspend fun decodeHomeHeroBitmap(
    resources: Resources,
    resId: Int,
    targetDimensionPx: Int,
    sourceDimensionDivisor: Int,
): ImageBitmap? {
    when (resId) {
        R.drawable.pelvania_home_hero_shell_default -> if (HomeHeroBitmapCache.shellDefaultTargetDimensionPx == targetDimensionPx) {
            HomeHeroBitmapCache.shellDefault?.let { return it }
        }
        R.drawable.pelvania_home_hero_idle_open -> if (HomeHeroBitmapCache.idleOpenTargetDimensionPx == targetDimensionPx) {
            HomeHeroBitmapCache.idleOpen?.let { return it }
        }
    }
    val bitmap = withContext(Dispatchers.IO) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(resources, resId, bounds)
        val sourceDimension = bounds.outWidth / sourceDimensionDivisor.coerceAtLeast(1)
        val options = BitmapFactory.Options().apply { inSampleSize = homeHeroInSampleSize(sourceDimension, targetDimensionPx) }
        runCatching { BitmapFactory.decodeResource(resources, resId, options)?.asImageBitmap() }.getOrNull()
    } ?: return null
    when (resId) {
        R.drawable.pelvania_home_hero_shell_default -> {
            HomeHeroBitmapCache.shellDefault = bitmap
            HomeHeroBitmapCache.shellDefaultTargetDimensionPx = targetDimensionPx
        }
        R.drawable.pelvania_home_hero_idle_open -> {
            HomeHeroBitmapCache.idleOpen = bitmap
            HomeHeroBitmapCache.idleOpenTargetDimensionPx = targetDimensionPx
        }
    }
    return bitmap
}

/**
 * Drops every cached hero frame and bitmap.
 */
internal fun clearHomeHeroAnimationCache() {
    HomeHeroSpriteDecoderCache.clearAll()
    HomeHeroBitmapCache.shellDefault = null
    HomeHeroBitmapCache.idleOpen = null
    HomeHeroBitmapCache.shellDefaultTargetDimensionPx = null
    HomeHeroBitmapCache.idleOpenTargetDimensionPx = null
}
