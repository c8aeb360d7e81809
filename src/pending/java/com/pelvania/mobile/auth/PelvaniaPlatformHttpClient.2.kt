package com.pelvania.mobile.auth

import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL

private const val PLATFORM_ACCOUNT_TAG = "PelvaniaPlatformAuth"

private val LOCAL_TRANSPORT_RETRY_DELAYS_MS = longArrayOf(150L, 350L, 700L)

/**
 * Returns null to stop retrying. A delay comes back only when Connection: close is forced, the
 * index is 0..2 and a ConnectException sits anywhere in the cause chain; index 1 waits 350 ms.
 */
internal fun platformHttpRetryDelayMillis(
    forceConnectionClose: Boolean,
    retryIndex: Int,
    error: Throwable,
): Long? {
    if (!forceConnectionClose || retryIndex !in LOCAL_TRANSPORT_RETRY_DELAYS_MS.indices) return null
    return LOCAL_TRANSPORT_RETRY_DELAYS_MS[retryIndex].takeIf { hasConnectException(error) }
}

private fun hasConnectException(error: Throwable?): Boolean {
    var current = error
    while (current != null) {
        if (current is ConnectException) return true
        current = current.cause
    }
    return false
}

internal fun configurePlatformHttpConnection(
    connection: HttpURLConnection,
    forceConnectionClose: Boolean,
) {
    if (forceConnectionClose) {
        connection.setRequestProperty("Connection", "close")
    }
}

/**
 * Null, blank or whitespace-only bodies become "{}", so callers get an empty JSON object instead
 * of empty text.
 */
internal fun readStream(stream: InputStream?): String =
    stream?.bufferedReader()?.use { it.readText() }?.takeIf { it.isNotBlank() } ?: "{}"

internal fun platformDescribeUrl(url: URL): String {
    val portPart = url.port.takeIf { it > 0 }?.let { ":$it" }.orEmpty()
    return "${url.protocol}://${url.host}$portPart${url.path}"
}

internal fun resolvePlatformHttpTlsAuthorityOverride(
    url: URL,
    authorityHost: String?,
    useAuthorityHostTlsOverride: Boolean,
): TlsAuthorityOverride? {
    if (!useAuthorityHostTlsOverride) return null
    return buildTlsAuthorityOverride(
        url = url,
        authorityHost = authorityHost,
    )
}
