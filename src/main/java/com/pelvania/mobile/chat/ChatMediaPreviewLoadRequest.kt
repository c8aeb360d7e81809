package com.pelvania.mobile.chat

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CompletableDeferred

/**
 * Decision made before a media preview load starts.  Carries either a cache
 * hit, a deferred slot to await, or permission to fetch+decode the bitmap.
 */
internal data class ChatMediaPreviewLoadRequest(
    val cachedBitmap: ImageBitmap? = null,
    val deferred: CompletableDeferred<ImageBitmap>? = null,
    val shouldLoad: Boolean = false,
)
