/*
 * Turns a media URL into a cache identity. Text that fails URL parsing is returned trimmed.
 * Otherwise the URL is rebuilt from protocol, host, explicit port, path, filtered and sorted query
 * segments and a non-blank fragment. URLs that differ only in dropped keys or parameter order
 * therefore share one key. Query filtering uses a fixed set of signing keys plus a second set that
 * applies only on /media/reads/ paths.
 */
package com.pelvania.mobile.media

import java.net.URL
import java.util.Locale

// Builds a stable cache key by dropping volatile signing query keys and sorting the rest.
fun normalizeRemoteMediaCacheIdentity(url: String?): String? {
    val rawUrl = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val parsedUrl = runCatching { URL(rawUrl) }.getOrNull() ?: return rawUrl
    // URL.port is -1 when no port is written, so no port is appended in that case.
    val portSegment = if (parsedUrl.port >= 0) ":${parsedUrl.port}" else ""
    val querySegments = normalizeRemoteMediaCacheQuerySegments(parsedUrl)
    return buildString {
        append(parsedUrl.protocol)
        append("://")
        append(parsedUrl.host)
        append(portSegment)
        append(parsedUrl.path)
        if (querySegments.isNotEmpty()) {
            append('?')
            append(querySegments.joinToString("&"))
        }
        parsedUrl.ref?.trim()?.takeIf { it.isNotEmpty() }?.let {
            append('#')
            append(it)
        }
    }
}

private fun normalizeRemoteMediaCacheQuerySegments(targetUrl: URL): List<String> {
    val rawQuery = targetUrl.query?.trim().orEmpty()
    if (rawQuery.isEmpty()) return emptyList()
    return rawQuery
        .split('&')
        .mapNotNull { segment ->
            val trimmed = segment.trim()
            if (trimmed.isEmpty()) return@mapNotNull null
            val key = trimmed.substringBefore('=').trim()
            // Kept segments stay verbatim after trimming, and only the part before the first '='
            // is tested.
            if (shouldDropRemoteMediaCacheQueryKey(targetUrl, key)) null else trimmed
        }
        .sorted()
}

private fun shouldDropRemoteMediaCacheQueryKey(targetUrl: URL, queryKey: String): Boolean {
    // Keys are lowercased with Locale.ROOT, so "Signature" matches "signature".
    val normalizedKey = queryKey.trim().lowercase(Locale.ROOT)
    if (normalizedKey.isEmpty()) return true
    if (normalizedKey.startsWith("") || normalizedKey.startsWith("x-goog-") || normalizedKey.startsWith("")) {
        return true
    }
    if (normalizedKey in VOLATILE_SIGNED_QUERY_KEYS) return true
    return looksLikeShortLivedMediaReadRoute(targetUrl) && normalizedKey in VOLATILE_MEDIA_READ_QUERY_KEYS
}

private fun looksLikeShortLivedMediaReadRoute(targetUrl: URL): Boolean =
    targetUrl.path.trim().startsWith("/media/reads/")

private val VOLATILE_SIGNED_QUERY_KEYS = setOf(
    "access_token",
    "expires",
    "googleaccessid",
    "",
    "signature",
    "token",
    "",
)

private val VOLATILE_MEDIA_READ_QUERY_KEYS = setOf(
    "",
    "",
)
