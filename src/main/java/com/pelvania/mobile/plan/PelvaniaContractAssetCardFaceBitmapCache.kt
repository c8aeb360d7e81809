/*
 * Holds decoded card-face bitmaps in a synchronized LRU cache that is limited by kilobytes rather
 * than by entry count.
 */
package com.pelvania.mobile.plan

import android.graphics.Bitmap
import android.util.LruCache

internal object PelvaniaContractAssetCardFaceBitmapCache {
    private val cache = object : LruCache<String, Bitmap>(FACE_CACHE_BUDGET_KB) {
        // A bitmap of 1,048,576 bytes counts as 1024. The floor of 1 keeps tiny bitmaps from
        // costing nothing.
        override fun sizeOf(key: String, value: Bitmap): Int =
            (value.byteCount / 1024).coerceAtLeast(1)
    }

    @Synchronized
    fun get(key: String): Bitmap? = cache.get(key)

    @Synchronized
    fun put(key: String, value: Bitmap): Bitmap = cache.put(key, value) ?: value

    private const val FACE_CACHE_BUDGET_KB = 24 * 1024
}
