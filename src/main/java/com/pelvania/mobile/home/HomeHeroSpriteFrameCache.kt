/*
 * Keeps cached sprite frames in one process-wide map keyed by resource, frame index and target
 * size, with every method synchronized on the object so all threads share it safely in order.
 * clearFor drops every frame and size of one resource at once.
 */
package com.pelvania.mobile.home

internal object HomeHeroSpriteFrameCache {
    // Access-ordered map that evicts the least recently used frame beyond 8 entries.
    private val frames = object : LinkedHashMap<HomeHeroSpriteFrameKey, HomeHeroCachedSpriteFrame>(
        8,
        LinkedHashCapacityLoadFactor,
        true,
    ) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<HomeHeroSpriteFrameKey, HomeHeroCachedSpriteFrame>?,
        ): Boolean {
            return size > 8
        }
    }

    /**
     * Even reads need the lock, because a get on an access-ordered map reorders its entries.
     */
    @Synchronized
    fun get(key: HomeHeroSpriteFrameKey): HomeHeroCachedSpriteFrame? = frames[key]

    @Synchronized
    fun put(key: HomeHeroSpriteFrameKey, frame: HomeHeroCachedSpriteFrame) {
        frames[key] = frame
    }

    @Synchronized
    fun remove(key: HomeHeroSpriteFrameKey) {
        frames.remove(key)
    }

    @Synchronized
    fun clearFor(resId: Int) {
        frames.keys.removeAll { it.resId == resId }
    }

    @Synchronized
    fun clearAll() {
        frames.clear()
    }

    private const val LinkedHashCapacityLoadFactor = 0.75f
}
