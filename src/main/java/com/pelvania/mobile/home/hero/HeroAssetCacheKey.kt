/*
 * Identifies cached assets by the resources instance and sample size.
 */
package com.pelvania.mobile.home.hero

import android.content.res.Resources

internal data class HeroAssetCacheKey(
    val resources: Resources,
    val sampleSize: Int,
)
