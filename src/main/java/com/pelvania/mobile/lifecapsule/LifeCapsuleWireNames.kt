/*
 * Derives each legacy route, path, schema, cache and prefix name from one wire key, and builds URL
 * paths for single clips. All names are compile-time string templates, so changing the key renames
 * every one of them together.
 */
package com.pelvania.mobile.lifecapsule

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Public, unlike the other names here, and the root they are all built from.
 */
const val LIFE_CAPSULE_LEGACY_WIRE_KEY = "setlog"

internal const val LIFE_CAPSULE_LEGACY_ROUTE_PREFIX = "life-capsule/$LIFE_CAPSULE_LEGACY_WIRE_KEY"

internal const val LIFE_CAPSULE_LEGACY_SETTINGS_ROUTE =
    "$LIFE_CAPSULE_LEGACY_ROUTE_PREFIX/settings"

/**
 * Paths are the matching routes with a leading slash added.
 */
internal const val LIFE_CAPSULE_LEGACY_SETTINGS_PATH =
    "/$LIFE_CAPSULE_LEGACY_SETTINGS_ROUTE"

internal const val LIFE_CAPSULE_LEGACY_DOCUMENT_SCHEMA =
    "${LIFE_CAPSULE_LEGACY_WIRE_KEY}_replica_library_v1"

internal const val LIFE_CAPSULE_LEGACY_CACHE_PREFERENCES =
    "${LIFE_CAPSULE_LEGACY_WIRE_KEY}_replica_cache"

internal const val LIFE_CAPSULE_LEGACY_ASSET_KIND =
    "${LIFE_CAPSULE_LEGACY_WIRE_KEY}_capsule"

internal const val LIFE_CAPSULE_LEGACY_CLIPS_ROUTE =
    "$LIFE_CAPSULE_LEGACY_ROUTE_PREFIX/clips"

internal const val LIFE_CAPSULE_LEGACY_CLIPS_PATH = "/$LIFE_CAPSULE_LEGACY_CLIPS_ROUTE"

internal const val LIFE_CAPSULE_LEGACY_CLIP_IDEMPOTENCY_PREFIX =
    "$LIFE_CAPSULE_LEGACY_WIRE_KEY-clip"

internal const val LIFE_CAPSULE_LEGACY_MEDIA_CACHE_DIRECTORY =
    "remote-$LIFE_CAPSULE_LEGACY_WIRE_KEY-media"

internal const val LIFE_CAPSULE_LEGACY_EXPORT_CACHE_DIRECTORY =
    "$LIFE_CAPSULE_LEGACY_WIRE_KEY-composite"

internal fun lifeCapsuleLegacyClipPath(clipId: String, action: String? = null): String {
    // URLEncoder does form encoding, which turns spaces into '+'. Replacing '+' with %20 makes the
    // result fit a path segment. A literal '+' in the ID is already encoded as %2B, so the
    // replacement leaves it alone.
    val encodedClipId = URLEncoder
        .encode(clipId, StandardCharsets.UTF_8.toString())
        .replace("+", "%20")
    return buildString {
        append(LIFE_CAPSULE_LEGACY_CLIPS_PATH)
        append('/')
        append(encodedClipId)
        // A null, empty or whitespace-only action adds no segment. Any other action is trimmed and
        // appended without encoding. For example, clipId "a b" with action " share " gives
        // "/life-capsule/setlog/clips/a%20b/share".
        action?.trim()?.takeIf { it.isNotEmpty() }?.let { trimmedAction ->
            append('/')
            append(trimmedAction)
        }
    }
}
