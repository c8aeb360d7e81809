/*
 * Keeps decoded images in a least-recently-used cache limited by total bytes, weighing each entry
 * by its estimated pixel memory. Every method locks the same LruCache, so check-then-put and trim
 * each run as one step.
 */
package com.pelvania.mobile.memory

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap

internal class BoundedImageBitmapCache(maxSizeBytes: Int) {
    /**
     * LruCache rejects a limit below one, so a zero or negative limit becomes one byte.
     */
    private val cache = object : LruCache<String, ImageBitmap>(maxSizeBytes.coerceAtLeast(1)) {
        override fun sizeOf(key: String, value: ImageBitmap): Int {
            return estimateImageBitmapBytes(value).coerceAtLeast(1)
        }
    }

    fun get(key: String): ImageBitmap? = synchronized(cache) {
        cache.get(key)
    }

    fun put(key: String, value: ImageBitmap): ImageBitmap? = synchronized(cache) {
        cache.put(key, value)
    }

    fun putIfAbsent(key: String, value: ImageBitmap): ImageBitmap? = synchronized(cache) {
        // Returns the image already stored and leaves it in place, or stores the new one and
        // returns null.
        cache.get(key) ?: run {
            cache.put(key, value)
            null
        }
    }

    /**
     * Returns the bytes freed; modes other than HALF and ALL free nothing.
     */
    fun trim(mode: ImageMemoryTrimMode): Long = synchronized(cache) {
        val before = cache.size().toLong()
        when (mode) {
            ImageMemoryTrimMode.HALF -> cache.trimToSize(cache.maxSize() / 2)
            ImageMemoryTrimMode.ALL -> cache.evictAll()
            else -> Unit
        }
        (before - cache.size()).coerceAtLeast(0L)
    }

    fun sizeBytes(): Long = synchronized(cache) {
        cache.size().toLong()
    }
}

private fun estimateImageBitmapBytes(value: ImageBitmap): Int {
    // Four bytes per pixel if the Android bitmap can't be read, e.g. 100×50 gives 20000.
    val fallback = value.width.coerceAtLeast(1) * value.height.coerceAtLeast(1) * 4
    return runCatching {
        value.asAndroidBitmap().byteCount
    }.getOrDefault(fallback)
}
