/*
 * Cleans up values before they reach analytics. Free-form ids and categories are trimmed,
 * lowercased, replaced with "unknown" when empty, then length-capped. Enum-like values are checked
 * against fixed sets.
 */
package com.pelvania.mobile.analytics

internal fun String.normalizedAnalyticsId(): String =
    trim()
        .lowercase()
        .replace(Regex(""), "_")
        .trim(*charArrayOf())
        .ifEmpty { "unknown" }
        .take(128)

internal fun String.normalizedAnalyticsCategory(): String =
    trim()
        .lowercase()
        .replace(Regex(""), "_")
        .trim(*charArrayOf())
        .ifEmpty { "unknown" }
        .take(64)

/**
 * De-duplication runs after normalization and before the cap. For example, ["A","a","b"] becomes
 * ["a","b"], and up to 16 distinct values are kept.
 */
internal fun List<String>.normalizedAnalyticsCategories(): List<String> =
    asSequence()
        .map { it.normalizedAnalyticsCategory() }
        .distinct()
        .take(16)
        .toList()

/**
 * For example, " Image " is sent as "image".
 */
internal fun String.normalizedMessageType(): String =
    when (trim().lowercase()) {
        "text", "image", "video", "audio", "voice", "file", "system", "sticker" -> trim().lowercase()
        else -> "unknown"
    }

internal fun String.normalizedModality(): String =
    when (trim().lowercase()) {
        "text", "image", "video", "audio", "voice", "multimodal" -> trim().lowercase()
        else -> "text"
    }
