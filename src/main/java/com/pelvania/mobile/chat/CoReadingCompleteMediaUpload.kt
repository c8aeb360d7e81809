/*
 * Completes a media upload intent with one authorized JSON POST to the intent's complete path,
 * sending an empty object body and relationship headers built from the app mirror store.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

private class CoReadingCompleteMediaUpload(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) : suspend (NativeAuthSessionSnapshot, String) -> Unit {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, intentId: String) {
        // The intent id goes through encodeCoReadingPathSegment before it enters the path, and
        // whatever the call returns is dropped because invoke returns Unit.
        apiClient.postAuthorizedJson(
            session = snapshot,
            path = "/media/upload-intents/${encodeCoReadingPathSegment(intentId)}/complete",
            body = "{}",
            headers = CoReadingRepository.contextOptionalRelationshipHeaders(appMirrorStore),
        )
    }
}
