package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsCompatOkHttpClient

import java.net.URL

import okhttp3.OkHttpClient

/**
 * Also requires the same access token, so a refreshed token counts as a different connection.
 */
fun NativeAuthSessionSnapshot.matchesConnectionSession(captured: NativeAuthSessionSnapshot): Boolean =
    matchesCallAuthSessionBoundary(this, captured) &&
        accessToken == captured.accessToken

fun buildNativeCallSignalingOkHttpClient(
    wsUrl: String,
    authorityHost: String,
    debugCaPem: ByteArray?,
): OkHttpClient {
    // An empty or unparseable URL falls back to a plain client with no TLS override.
    val tlsCompatUrl = resolveWebSocketCompatibleUrl(wsUrl)
        ?: return OkHttpClient.Builder().retryOnConnectionFailure(true).build()
    val authorityOverride = buildTlsAuthorityOverride(tlsCompatUrl, authorityHost)
    return buildTlsCompatOkHttpClient(
        sourceUrl = tlsCompatUrl,
        authorityOverride = authorityOverride,
        debugCaPem = debugCaPem,
        allowDebugBypass = true,
        hostHeaderValue = authorityOverride?.hostHeaderValue,
    )
}

fun resolveWebSocketCompatibleUrl(wsUrl: String): URL? {
    val normalized = wsUrl.trim()
    if (normalized.isEmpty()) {
        return null
    }
    // ws/wss 换成 http/https，以便用 java.net.URL 解析
    val httpLikeUrl =
        when {
            normalized.startsWith("wss://", ignoreCase = true) -> "https://${normalized.substring(6)}"
            normalized.startsWith("ws://", ignoreCase = true) -> "http://${normalized.substring(5)}"
            else -> normalized
        }
    // A malformed URL yields null instead of throwing.
    return runCatching { URL(httpLikeUrl) }.getOrNull()
}
