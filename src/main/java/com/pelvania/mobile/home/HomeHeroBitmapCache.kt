/*
 * Holds two hero bitmaps and a pixel target dimension for each, as nullable mutable fields in one
 * shared object.
 */
package com.pelvania.mobile.home

import androidx.compose.ui.graphics.ImageBitmap

internal object HomeHeroBitmapCache {
    var shellDefault: ImageBitmap? = null
    var idleOpen: ImageBitmap? = null
    var shellDefaultTargetDimensionPx: Int? = null
    var idleOpenTargetDimensionPx: Int? = null
}
