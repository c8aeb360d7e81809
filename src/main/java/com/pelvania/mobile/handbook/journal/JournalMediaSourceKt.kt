/*
 * Picks how to load journal media: a usable local URI wins, otherwise a remote URL sent with an
 * authorization header, else null.
 */
@file:JvmName("JournalMediaSourceKt")

package com.pelvania.mobile.handbook.journal

fun resolveJournalMediaSource(
    localUri: String?,
    remoteUrl: String?,
    authorizationHeader: String?,
): JournalMediaSource? {
    val local = localUri?.trim()?.takeIf { it.isNotEmpty() }
    if (local != null && (local.startsWith("file://") || local.startsWith("content://"))) {
        return JournalMediaSource(uri = local)
    }
    val remote = remoteUrl?.trim()?.takeIf { it.isNotEmpty() }
    val authorization = authorizationHeader?.trim()?.takeIf { it.isNotEmpty() }
    // A remote URL with no non-blank authorization header is not used, so the result is null.
    if (remote != null && authorization != null) {
        return JournalMediaSource(
            uri = remote,
            headers = mapOf("Authorization" to authorization),
        )
    }
    return null
}

fun SharedJournalRepository.resolveJournalMediaSource(
    localUri: String?,
    mediaKey: String?,
): JournalMediaSource? = resolveJournalMediaSource(
    localUri = localUri,
    remoteUrl = mediaReadUrl(mediaKey),
    authorizationHeader = mediaReadAuthorizationHeader(),
)
