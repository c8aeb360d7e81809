/*
 * Tracks the clear counts that decoders and frames are stamped with and later compared against.
 * Every method is synchronized on the instance.
 */
package com.pelvania.mobile.home

internal class HomeHeroSpriteDecoderGenerationState {
    private var globalGeneration = 0L
    private val resourceGenerations = mutableMapOf<Int, Long>()

    @Synchronized
    fun currentFor(resId: Int): HomeHeroSpriteDecoderGeneration =
        HomeHeroSpriteDecoderGeneration(
            global = globalGeneration,
            resource = resourceGenerations[resId] ?: 0L,
        )

    @Synchronized
    fun invalidateFor(resId: Int) {
        resourceGenerations[resId] = (resourceGenerations[resId] ?: 0L) + 1L
    }

    @Synchronized
    fun invalidateAll() {
        globalGeneration += 1L
        // Resetting is safe because the raised global count alone makes old generations unequal.
        // For example, (0, 2) does not equal (1, 0).
        resourceGenerations.clear()
    }

    @Synchronized
    fun isCurrent(
        resId: Int,
        generation: HomeHeroSpriteDecoderGeneration,
    ): Boolean = currentFor(resId) == generation
}
