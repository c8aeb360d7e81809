/*
 * Works out which Host header, if any, goes with a fetch of a chat message's signed media URL. A
 * URL counts as storage when its query carries signing parameters or its path looks like a bucket
 * or account media path. Its authority is then compared with the configured public-read endpoint
 * and the API URL. Unsigned URLs that do not match get no header.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.runtime.RuntimeConfig
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import java.net.URL

fun resolveChatMediaRemoteRef(
    item: ChatMessageItem,
    runtimeConfig: RuntimeConfig = com.pelvania.mobile.pelvaniaRuntimeConfigProvider().read(),
    debugBuild: Boolean = false,
): ChatResolvedRemoteMediaRef? {
    // A missing or blank signed URL gives no reference at all, not one with an empty URL.
    val signedUrl = item.mediaSignedUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return ChatResolvedRemoteMediaRef(
        signedUrl = signedUrl,
        hostHeader = resolveChatMediaRemoteHostHeader(signedUrl, runtimeConfig),
    )
}

fun resolveChatMediaRemoteHostHeader(
    signedUrl: String,
    runtimeConfig: RuntimeConfig,
): String? {
    val normalizedSignedUrl = signedUrl.trim().takeIf { it.isNotEmpty() } ?: return null
    // An unparseable URL gives no header rather than throwing.
    val targetUrl = runCatching { URL(normalizedSignedUrl) }.getOrNull() ?: return null
    val directSignedStorageRead = looksLikeDirectSignedStorageRead(targetUrl)
    val storageObjectPath = looksLikeStorageObjectPath(targetUrl, runtimeConfig.mediaStorageBucket)
    val publicReadHostHeader = runtimeConfig.mediaStoragePublicReadHostHeader.trim().takeIf { it.isNotEmpty() }
    val publicReadEndpoint = runtimeConfig.mediaStoragePublicReadEndpoint.trim()
    // The public-read header needs a configured value, a storage-looking URL, and a host and port
    // matching either the public-read endpoint or the API URL.
    if (
        publicReadHostHeader != null &&
        (directSignedStorageRead || storageObjectPath) &&
        (matchesAuthority(targetUrl, publicReadEndpoint) || matchesAuthority(targetUrl, runtimeConfig.apiUrl))
    ) {
        return publicReadHostHeader
    }
    // An unsigned object path that matched neither authority gets no override.
    if (!directSignedStorageRead) {
        return null
    }
    val apiHost = runtimeConfig.apiAuthorityHost.trim().takeIf { it.isNotEmpty() } ?: return null
    // Yields null when no API host is configured or no override can be built.
    return buildTlsAuthorityOverride(targetUrl, apiHost)?.hostHeaderValue
}

// A presigned storage read carries the X-Amz signing parameters in its query.
private fun looksLikeDirectSignedStorageRead(targetUrl: URL): Boolean {
    val query = targetUrl.query?.trim().orEmpty()
    if (query.isEmpty()) {
        return false
    }
    return query.contains("X-Amz-Algorithm=", ignoreCase = true) ||
        query.contains("X-Amz-Signature=", ignoreCase = true)
}

private fun looksLikeStorageObjectPath(targetUrl: URL, bucket: String): Boolean {
    val path = targetUrl.path.trim()
    if (path.isEmpty()) {
        return false
    }
    val normalizedBucket = bucket.trim().trim('/').takeIf { it.isNotEmpty() }
    // With bucket "media", "/media/a.jpg" matches but "/mediax/a.jpg" does not, because the
    // trailing slash is required.
    if (normalizedBucket != null && path.startsWith("/$normalizedBucket/")) {
        return true
    }
    return path.contains("/accounts/") && path.contains("/media/")
}

private fun matchesAuthority(targetUrl: URL, endpoint: String): Boolean {
    // A blank or unparseable endpoint never matches.
    val endpointUrl = runCatching { URL(endpoint.trim()) }.getOrNull() ?: return false
    return normalizedAuthority(targetUrl) == normalizedAuthority(endpointUrl)
}

// Lowercased host, with the port appended only when it differs from the scheme's default.
private fun normalizedAuthority(url: URL): String {
    val host = url.host.trim().lowercase()
    val explicitPort = url.port.takeIf { it >= 0 } ?: url.defaultPort
    val scheme = url.protocol.trim().lowercase()
    val defaultPort = when (scheme) {
        "https" -> 443
        "http" -> 80
        else -> explicitPort
    }
    return if (explicitPort > 0 && explicitPort != defaultPort) {
        "$host:$explicitPort"
    } else {
        host
    }
}
