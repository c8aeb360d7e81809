/*
 * Process-wide holder for light and dark home background bitmaps, both null until assigned.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.graphics.ImageBitmap

internal object MobileShellHomeBackgroundImageCache {
  var light: ImageBitmap? = null
  var dark: ImageBitmap? = null
}
