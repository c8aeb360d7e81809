/*
 * Pairs a global clear count with a per-resource clear count.
 */
package com.pelvania.mobile.home

internal data class HomeHeroSpriteDecoderGeneration(val global: Long, val resource: Long)
