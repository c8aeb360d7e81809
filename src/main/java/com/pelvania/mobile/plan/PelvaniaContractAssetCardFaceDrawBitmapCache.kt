/*
 * Keeps drawn card-face bitmaps in a separate synchronized LRU cache with its own budget, measured
 * in kilobytes.
 */
package com.pelvania.mobile.plan

import android.graphics.Bitmap
import android.util.LruCache

internal object PelvaniaContractAssetCardFaceDrawBitmapCache {
    private val cache = object : LruCache<String, Bitmap>(DRAW_CACHE_BUDGET_KB) {
        override fun sizeOf(key: String, value: Bitmap): Int =
            (value.byteCount / 1024).coerceAtLeast(1)
    }

    @Synchronized
    fun get(key: String): Bitmap? = cache.get(key)

    @Synchronized
    fun put(key: String, value: Bitmap): Bitmap = cache.put(key, value) ?: value

    /**
     * 64 * 1024 KB is 64 MB, and the least recently used bitmaps are evicted beyond that.
     */
    private const val DRAW_CACHE_BUDGET_KB = 64 * 1024
}
