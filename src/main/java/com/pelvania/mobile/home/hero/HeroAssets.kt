/*
 * Holds shell and face bitmaps for one resources and sample size; ready needs both.
 */
package com.pelvania.mobile.home.hero

import android.content.res.Resources
import android.graphics.Bitmap

internal data class HeroAssets(
    val resources: Resources,
    val sampleSize: Int,
    val shell: Bitmap?,
    val face: Bitmap?,
) {
    val ready: Boolean
        get() = shell != null && face != null
}
