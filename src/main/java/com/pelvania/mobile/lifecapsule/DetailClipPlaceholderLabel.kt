/*
 * Produces a one-line diagnostic string for a clip whose media is shown as a placeholder. Because
 * the class is a () -> String, the text is built only when it is invoked.
 */
package com.pelvania.mobile.lifecapsule

/**
 * Builds the ordered key=value trace label describing [clip] for the
 * DetailClipMedia placeholder.
 */
private class DetailClipPlaceholderLabel(
    private val clip: LifeCapsuleClip,
) : () -> String {
    override fun invoke(): String {
        return buildString {
            append("DetailClipMedia placeholder")
            append(" clipId=")
            append(clip.id)
            append(" memberId=")
            append(clip.memberId)
            append(" remoteClipId=")
            append(clip.remoteClipId)
            append(" mediaKey=")
            append(clip.remoteMediaKey)
            append(" owner=")
            append(clip.remoteOwnerAccountId)
            append(" hasSigned=")
            // Logs only whether a signed URL exists, true when it is non-null and non-blank, not
            // the URL itself.
            append(clip.remoteSignedUrl.isNullOrBlank().not())
            append(" expiresAt=")
            append(clip.remoteSignedUrlExpiresAt)
            append(" date=")
            append(clip.capturedOnDate)
            append(" hour=")
            // Falls back to parsing postedAtLabel when slotHour is null.
            append(clip.slotHour ?: parseHour(clip.postedAtLabel))
        }
    }
}
