/*
 * Requests a media upload intent for a co-reading book by posting the file details to
 * /media/upload-intents with the caller's session, then parses the response into a
 * ChatMediaUploadIntent. It works like CoReadingUploadIntentLoader but also sends the caller's
 * idempotency key as a header.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal class CoReadingIdempotentUploadIntentLoader(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) : suspend (NativeAuthSessionSnapshot, String, String, String, Long, String, String) -> ChatMediaUploadIntent {
    /**
     * If the relationship headers already hold an Idempotency-Key entry, the caller's key replaces
     * it, because Kotlin's Map plus keeps the right-hand value.
     */
    override suspend fun invoke(
        session: NativeAuthSessionSnapshot,
        bookId: String,
        filename: String,
        mimeType: String,
        size: Long,
        relationshipId: String,
        idempotencyKey: String,
    ): ChatMediaUploadIntent {
        // Relationship headers plus the caller's idempotency key.
        val headers = CoReadingRepository.contextOptionalRelationshipHeaders(appMirrorStore, relationshipId) +
            mapOf("Idempotency-Key" to idempotencyKey)
        // The body uses the same relationshipId as the headers, so both name the same
        // relationship.
        val body = buildCoReadingUploadIntentBody(bookId, filename, mimeType, size, relationshipId)
        return parseCoReadingUploadIntent(
            apiClient.postAuthorizedJson(
                session = session,
                path = "/media/upload-intents",
                body = body,
                headers = headers,
            ),
        )
    }
}
