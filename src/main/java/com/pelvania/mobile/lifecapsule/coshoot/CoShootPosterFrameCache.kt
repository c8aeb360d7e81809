package com.pelvania.mobile.lifecapsule.coshoot

import android.graphics.Bitmap
import com.pelvania.mobile.lifecapsule.LifeCapsuleResolvedVideoSource

/**
 * Keeps the poster frames of the most recently used video sources, up to maxEntries; the least
 * recently used frame is dropped first. Shared by every poster, so access is synchronized.
 */
internal class CoShootPosterFrameCache(private val maxEntries: Int) {
    private val frames = object : LinkedHashMap<LifeCapsuleResolvedVideoSource, Bitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<LifeCapsuleResolvedVideoSource, Bitmap>?): Boolean =
            size > maxEntries
    }

    @Synchronized
    fun get(source: LifeCapsuleResolvedVideoSource): Bitmap? = frames[source]

    @Synchronized
    fun put(source: LifeCapsuleResolvedVideoSource, bitmap: Bitmap) {
        frames[source] = bitmap
    }
}
