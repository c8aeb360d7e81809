/*
 * Creates a co-reading session for a card. It picks the header builder from the raw mode string
 * and forwards the caller's idempotency key unchanged.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionMutationResponse
import com.pelvania.mobile.mirror.AppMirrorStore

class CreateCoReadingSessionCall(
    private val apiClient: NativeAuthApiClient,
    private val appMirrorStore: AppMirrorStore,
) {
    /**
     * modeRaw is compared as a raw string, so any value matching neither TOGETHER_READ nor
     * READ_TO_PARTNER, including an unknown mode, takes the optional-header branch.
     */
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        cardId: String,
        modeRaw: String,
        idempotencyKey: String,
    ): NativeCoReadingCanonicalSessionMutationResponse = apiClient.createCoReadingSession(
        session = snapshot,
        cardId = cardId,
        mode = modeRaw,
        // Partner reading categories require relationship headers; others send them only if available.
        headers =
            if (modeRaw != CoReadingSessionCategory.TOGETHER_READ.rawValue &&
                modeRaw != CoReadingSessionCategory.READ_TO_PARTNER.rawValue
            ) {
                CoReadingRepository.contextOptionalRelationshipHeaders(appMirrorStore)
            } else {
                // Unlike the card call, no explicit space id is passed here, so each builder
                // receives only the mirror store.
                CoReadingRepository.contextRelationshipHeaders(appMirrorStore)
            },
        idempotencyKey = idempotencyKey
    )
}
