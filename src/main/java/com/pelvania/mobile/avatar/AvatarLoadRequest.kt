/*
 * Holds an optional cached bitmap, an optional pending deferred bitmap and a load flag, all
 * defaulting to empty.
 */
package com.pelvania.mobile.avatar

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CompletableDeferred

internal data class AvatarLoadRequest(
    val cachedImage: ImageBitmap? = null,
    val deferred: CompletableDeferred<ImageBitmap?>? = null,
    val shouldLoad: Boolean = false
)
