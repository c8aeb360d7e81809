/*
 * Adapts the API client's agent tool confirmation lookup into a suspend function that takes a
 * session snapshot and a confirmation ID.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAgentToolConfirmationProjection
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal fun getAgentToolConfirmation(
    apiClient: NativeAuthApiClient,
    appMirrorStore: AppMirrorStore,
): suspend (NativeAuthSessionSnapshot, String) -> NativeAgentToolConfirmationProjection = { snapshot, confirmationId ->
    apiClient.getAgentToolConfirmation(
        session = snapshot,
        confirmationRef = confirmationId,
        headers = PairChatPelvaniaRepository.relationshipHeaders(appMirrorStore),
    )
}
