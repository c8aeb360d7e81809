/*
 * Sends a decision on an agent tool confirmation through the auth API client, exposed as a suspend
 * function taking a session snapshot, a card id, a decision and a relationship space id.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAgentToolConfirmationDecisionResponse
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

private class DecideAgentToolConfirmation(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) : suspend (
    NativeAuthSessionSnapshot,
    String,
    String,
    String,
) -> NativeAgentToolConfirmationDecisionResponse {
    /**
     * The card id is sent as the confirmation reference. The headers are rebuilt from the mirror
     * store on every call, so they follow its current state.
     */
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        toolApprovalCardId: String,
        decision: String,
        relationshipSpaceId: String,
    ): NativeAgentToolConfirmationDecisionResponse =
        apiClient.decideAgentToolConfirmation(
            session = snapshot,
            confirmationRef = toolApprovalCardId,
            decision = decision,
            idempotencyKey = relationshipSpaceId,
            headers = PairChatPelvaniaRepository.relationshipHeaders(appMirrorStore),
        )
}
