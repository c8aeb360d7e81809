/*
 * Prefetches a visual preview of a chat media asset through the application context. It passes no
 * file name and suspends until the prefetch function returns.
 */
package com.pelvania.mobile.chat

import android.content.Context

internal class PrefetchChatMediaPreview(
    private val applicationContext: Context,
) {
    suspend operator fun invoke(
        mediaAssetId: String,
        deviceScopeHash: String,
    ) {
        prefetchChatMediaVisualPreview(
            context = applicationContext,
            mediaAssetId = mediaAssetId,
            fileName = null,
            deviceScopeHash = deviceScopeHash,
        )
    }
}
