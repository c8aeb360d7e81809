/*
 * Load state of one moment image: the bitmap once ready, plus a loading flag.
 */
package com.pelvania.mobile.records

import androidx.compose.ui.graphics.ImageBitmap

internal data class LifeScreenMomentImageState(
    val bitmap: ImageBitmap? = null,
    val loading: Boolean = false,
)
