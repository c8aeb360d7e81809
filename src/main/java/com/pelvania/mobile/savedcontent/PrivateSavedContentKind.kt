/*
 * Maps each saved-content kind to the server paths for listing, paging, creating, fetching and
 * retrying entries, and encodes ids and cursors before they enter those paths. itemPath and
 * retryPath build on listPath, so every item path shares its kind's list prefix. Only createPath
 * and the retry suffix differ in shape between kinds. Ids pass through normalizeRequiredId before
 * encoding, while cursors are only trimmed and length-checked.
 */
package com.pelvania.mobile.savedcontent

enum class PrivateSavedContentKind {
    FAVORITES,
    NOTES;

    val canonicalName: String
        get() = if (this == NOTES) "notes" else "favorites"

    internal fun listPath(): String =
        when (this) {
            FAVORITES -> "/chat-collections"
            NOTES -> "/chat-notes"
        }

    internal fun listPagePath(cursor: String?): String {
        // A null, empty or whitespace-only cursor becomes null, so the first-page request has no
        // cursor parameter; "  abc " becomes "abc".
        val normalizedCursor = cursor?.trim()?.takeIf { value -> value.isNotEmpty() }
        // The 2048 limit applies to the trimmed value, and a longer cursor throws
        // IllegalArgumentException before any path is built.
        require(normalizedCursor == null || normalizedCursor.length <= 2_048) {
            "cursor cannot exceed 2048 characters."
        }
        return buildString {
            append(listPath())
            append("?limit=100")
            if (normalizedCursor != null) {
                append("&cursor=")
                append(encodePrivateSavedContentQueryParameter(normalizedCursor))
            }
        }
    }

    internal fun createPath(): String =
        when (this) {
            FAVORITES -> "/chat-collections"
            NOTES -> "/chat-note-creation-operations"
        }

    internal fun itemPath(assetId: String): String =
        "${listPath()}/${encodePrivateSavedContentPathSegment(assetId)}"

    internal fun retryPath(assetId: String): String =
        when (this) {
            FAVORITES -> "${itemPath(assetId)}/retry"
            NOTES -> "${itemPath(assetId)}/regenerate"
        }
}

internal fun encodePrivateSavedContentPathSegment(value: String): String {
    // URLEncoder does form encoding and turns spaces into "+"; the replace makes this path-style,
    // so "a b" becomes "a%20b". A literal "+" is already "%2B" and is left alone.
    return java.net.URLEncoder.encode(
        normalizeRequiredId(value, "Private saved content id"),
        java.nio.charset.StandardCharsets.UTF_8.name()
    ).replace("+", "%20")
}

internal fun encodePrivateSavedContentQueryParameter(value: String): String {
    return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8.name())
        .replace("+", "%20")
}

fun normalizeRequiredId(value: String, fieldName: String): String {
    val normalized = value.trim()
    require(normalized.isNotEmpty()) { "$fieldName is required." }
    // The limit counts characters after trimming, so surrounding whitespace never causes a
    // rejection.
    require(normalized.length <= 255) {
        "$fieldName cannot exceed 255 characters."
    }
    return normalized
}
