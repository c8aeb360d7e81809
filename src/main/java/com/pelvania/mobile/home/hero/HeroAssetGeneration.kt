/*
 * Bundles resources, figurePx and sampleSize into one value compared by content.
 */
package com.pelvania.mobile.home.hero

import android.content.res.Resources

internal data class HeroAssetGeneration(
    val resources: Resources,
    val figurePx: Int,
    val sampleSize: Int,
)
