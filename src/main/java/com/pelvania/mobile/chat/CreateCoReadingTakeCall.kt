/*
 * Creates a take on a selected passage within a co-reading session. It forwards the selection, the
 * expected focus mode and the insight state to the API client, along with optional relationship
 * headers.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalTakeMutationResponse
import com.pelvania.mobile.mirror.AppMirrorStore

class CreateCoReadingTakeCall(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) {
    /**
     * Arguments are passed by position, so their order must match createCoReadingTake's parameter
     * list, with the headers placed sixth, between expectedInsightCount and selectionStart.
     */
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        sessionId: String,
        expectedFocusModeRaw: String,
        activeInsightId: String,
        expectedInsightCount: Int,
        selectionStart: Int,
        selectionEnd: Int,
        selectedText: String,
        content: String,
    ): NativeCoReadingCanonicalTakeMutationResponse = apiClient.createCoReadingTake(
        snapshot,
        sessionId,
        expectedFocusModeRaw,
        activeInsightId,
        expectedInsightCount,
        CoReadingRepository.contextOptionalRelationshipHeaders(appMirrorStore),
        selectionStart,
        selectionEnd,
        selectedText,
        content
    )
}
