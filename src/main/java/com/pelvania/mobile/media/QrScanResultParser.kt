/*
 * Extracts a pairing code from scanned QR text. Plain text is returned trimmed. URI-like text
 * yields the first non-blank pairingCode, code or bindingCode query value, then the last non-blank
 * path segment, then the trimmed text.
 */
package com.pelvania.mobile.media

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

class QrScanResultParser {
    fun parse(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        // Only text containing "://" is parsed as a URI, so "ABC123" comes back unchanged.
        if (!value.contains("://")) return value

        val uri = try {
            URI(value)
        } catch (e: Exception) {
            // Text that fails URI parsing still yields the trimmed text rather than null.
            return value
        }
        // Keys are tried in order, so "?code=1&pairingCode=2" yields "2".
        val queryValue = firstNonBlank(
            queryParameters(uri.rawQuery),
            "pairingCode",
            "code",
            "bindingCode",
        )
        // Fall back to the last non-blank path segment, then to the raw text.
        return queryValue ?: uri.path
            ?.split('/')
            ?.lastOrNull { it.isNotBlank() }
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: value
    }

    private fun queryParameters(rawQuery: String?): Map<String, String> =
        rawQuery
            ?.takeIf { it.isNotBlank() }
            ?.split('&')
            ?.mapNotNull { pair ->
                if (pair.isBlank()) null else {
                    // Splitting at the first '=' keeps any later '=' in the value, and a pair
                    // without '=' gets an empty value.
                    val separator = pair.indexOf('=')
                    val rawKey = if (separator >= 0) pair.substring(0, separator) else pair
                    val rawValue = if (separator >= 0) pair.substring(separator + 1) else ""
                    // Pairs with blank keys are skipped, and toMap keeps the last value of a
                    // duplicated key.
                    decodeComponent(rawKey).trim().takeIf { it.isNotEmpty() }?.let {
                        it to decodeComponent(rawValue)
                    }
                }
            }
            ?.toMap()
            .orEmpty()

    private fun firstNonBlank(map: Map<String, String>, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> map[key]?.trim()?.takeIf { it.isNotEmpty() } }

    private fun decodeComponent(value: String): String =
        URLDecoder.decode(value, StandardCharsets.UTF_8.name())
}
