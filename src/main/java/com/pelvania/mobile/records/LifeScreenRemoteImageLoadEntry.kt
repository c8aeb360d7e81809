package com.pelvania.mobile.records

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/**
 * In-flight 远端 bitmap 加载 entry：多个等待者共享同一个 deferred 与加载 job，
 * [waiterCount] 记录等待者数量。
 */
internal data class LifeScreenRemoteImageLoadEntry(
    val deferred: CompletableDeferred<ImageBitmap?>,
    var waiterCount: Int = 0,
    var loaderJob: Job? = null
)
