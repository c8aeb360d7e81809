/*
 * Requests an upload intent for a co-reading book by posting the file name, MIME type, size and
 * relationship to /media/upload-intents with the caller's session, then parses the reply. Unlike
 * the idempotent loader, it sends no Idempotency-Key header.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal class CoReadingUploadIntentLoader(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) : suspend (NativeAuthSessionSnapshot, String, String, String, Long, String) -> ChatMediaUploadIntent {
    override suspend fun invoke(
        session: NativeAuthSessionSnapshot,
        bookId: String,
        filename: String,
        mimeType: String,
        size: Long,
        relationshipId: String,
    ): ChatMediaUploadIntent {
        // The headers use the explicit relationship id, which the body on the next line also
        // carries.
        val headers = CoReadingRepository.contextOptionalRelationshipHeaders(appMirrorStore, relationshipId)
        val body = buildCoReadingUploadIntentBody(bookId, filename, mimeType, size, relationshipId)
        // The raw reply from the authorized post goes straight to parseCoReadingUploadIntent, with
        // no check in between.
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
