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
        // A blank or whitespace-only cursor counts as absent, so no cursor parameter is added.
        val normalizedCursor = cursor?.trim()?.takeIf { value -> value.isNotEmpty() }
        // Length is checked after trimming: 2048 characters pass, 2049 throw
        // IllegalArgumentException.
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
            // Notes are created through a separate operations path but read and retried under
            // /chat-notes.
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
