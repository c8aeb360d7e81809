package com.pelvania.mobile.chat

import com.pelvania.mobile.memory.BoundedImageBitmapCache
import com.pelvania.mobile.memory.ImageMemoryTrimMode

private const val CHAT_MEDIA_PREVIEW_MEMORY_CACHE_MAX_BYTES = 24 * 1024 * 1024

/**
 * Process-wide decoded chat media previews, keyed by the preview's cache key.
 */
internal val chatMediaPreviewMemoryCache = BoundedImageBitmapCache(CHAT_MEDIA_PREVIEW_MEMORY_CACHE_MAX_BYTES)

fun trimChatMediaPreviewMemoryCache(mode: ImageMemoryTrimMode): Long =
    chatMediaPreviewMemoryCache.trim(mode)
