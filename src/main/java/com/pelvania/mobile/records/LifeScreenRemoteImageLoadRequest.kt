package com.pelvania.mobile.records

import androidx.compose.ui.graphics.ImageBitmap

/**
 * 单次远端图片加载请求的结果：命中时带 [cached] bitmap，
 * 否则带共享的 in-flight [entry]。
 */
internal data class LifeScreenRemoteImageLoadRequest(
    val cached: ImageBitmap? = null,
    val entry: LifeScreenRemoteImageLoadEntry? = null
)
