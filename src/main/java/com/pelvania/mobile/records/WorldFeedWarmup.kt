/*
 * Warms caches before the world feed surface appears by loading both avatars, the cover image and
 * preview media from the first feed entries. The entry-based overload turns entries into prefetch
 * targets with a resolved host header, then delegates to the target-based overload. That overload
 * makes its prefetch calls in a fixed order: avatars and cover first, then the targets in list
 * order.
 */
package com.pelvania.mobile.records

import android.content.Context
import com.pelvania.mobile.avatar.prefetchNetworkAvatarImage
import com.pelvania.mobile.chat.prefetchChatMediaVisualPreview
import com.pelvania.mobile.chat.resolveChatMediaRemoteHostHeader
import com.pelvania.mobile.runtime.RuntimeConfig
import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal const val WORLD_AVATAR_MAX_DIMENSION_PX: Int = 512

internal const val WORLD_HEADER_IMAGE_MAX_DIMENSION_PX: Int = 1_600

internal const val WORLD_FEED_SURFACE_PREFETCH_DELAY_MS: Long = 300L

/**
 * Only entries at the front are scanned: 4 entries with 5 visual items each give 20 targets, which
 * the media limit then cuts to 12.
 */
internal const val WORLD_PREFETCH_ENTRY_LIMIT = 4

internal const val WORLD_PREFETCH_VISUAL_MEDIA_LIMIT = 12

internal fun buildWorldPrefetchMediaTargets(
    entries: List<WorldEntry>,
    runtimeConfig: RuntimeConfig,
): List<WorldPrefetchMediaTarget> {
    // Every visual item of the first entries is collected before the overall limit is applied.
    return buildList {
        for (media in entries
            .take(WORLD_PREFETCH_ENTRY_LIMIT)
            .asSequence()
            .flatMap { entry -> entry.media.asSequence() }
        ) {
            // Audio never yields a target, and an image or video with no non-blank preview or
            // signed URL is skipped by the continue.
            val signedUrl = when (media.kind) {
                WorldMediaKind.IMAGE,
                WorldMediaKind.VIDEO -> worldPreviewUrl(media)
                WorldMediaKind.AUDIO -> null
            } ?: continue
            // The kind reaches the chat preview prefetcher as a lowercase string, "video" or
            // "image".
            add(
                WorldPrefetchMediaTarget(
                    kind = if (media.kind == WorldMediaKind.VIDEO) {
                        "video"
                    } else {
                        "image"
                    },
                    signedUrl = signedUrl,
                    remoteHostHeader = resolveChatMediaRemoteHostHeader(
                        signedUrl = signedUrl,
                        runtimeConfig = runtimeConfig,
                    ),
                )
            )
        }
    }.take(WORLD_PREFETCH_VISUAL_MEDIA_LIMIT)
}

/**
 * When the caller passes no config, one is read on each call; it is used only to resolve each
 * target's host header.
 */
internal suspend fun prefetchWorldFeedSurfaceAssets(
    context: Context,
    sessionAvatarUrl: String?,
    partnerAvatarUrl: String?,
    coverImageUrl: String?,
    entries: List<WorldEntry>,
    runtimeConfig: RuntimeConfig = com.pelvania.mobile.pelvaniaRuntimeConfigProvider().read(),
) {
    prefetchWorldFeedSurfaceAssets(
        context = context,
        sessionAvatarUrl = sessionAvatarUrl,
        partnerAvatarUrl = partnerAvatarUrl,
        coverImageUrl = coverImageUrl,
        prefetchMediaTargets = buildWorldPrefetchMediaTargets(entries, runtimeConfig),
    )
}

internal suspend fun prefetchWorldFeedSurfaceAssets(
    context: Context,
    sessionAvatarUrl: String?,
    partnerAvatarUrl: String?,
    coverImageUrl: String?,
    prefetchMediaTargets: List<WorldPrefetchMediaTarget>,
) {
    // The application context is taken once, so every prefetch gets the same long-lived context
    // whatever context the caller passed.
    val applicationContext = context.applicationContext
    prefetchNetworkAvatarImage(
        context = applicationContext,
        avatarUrl = sessionAvatarUrl,
        maxDimensionPx = WORLD_AVATAR_MAX_DIMENSION_PX,
    )
    prefetchNetworkAvatarImage(
        context = applicationContext,
        avatarUrl = partnerAvatarUrl,
        maxDimensionPx = WORLD_AVATAR_MAX_DIMENSION_PX,
    )
    // The cover reuses the avatar prefetcher with the 1,600 px bound instead of 512.
    prefetchNetworkAvatarImage(
        context = applicationContext,
        avatarUrl = coverImageUrl,
        maxDimensionPx = WORLD_HEADER_IMAGE_MAX_DIMENSION_PX,
    )
    prefetchMediaTargets.forEach { target ->
        prefetchChatMediaVisualPreview(
            context = applicationContext,
            kind = target.kind,
            signedUrl = target.signedUrl,
            remoteHostHeader = target.remoteHostHeader,
        )
    }
}

/**
 * Prefers the trimmed preview URL and falls back to the trimmed signed URL. A whitespace-only
 * preview next to a real signed URL yields the signed URL, and if both are blank the result is
 * null.
 */
private fun worldPreviewUrl(media: WorldMedia): String? {
    return media.previewSignedUrl?.trim()?.takeIf { it.isNotEmpty() }
        ?: media.signedUrl?.trim()?.takeIf { it.isNotEmpty() }
}
