/*
 * Has the same signature as the decision sender, so it can stand in for it.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAgentToolConfirmationDecisionResponse
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private object DecideAgentToolConfirmationStub {
    /**
     * None of the parameters are read; every call goes to unsupported, tagged with the operation
     * name.
     */
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        toolApprovalCardId: String,
        decision: String,
        relationshipSpaceId: String,
    ): NativeAgentToolConfirmationDecisionResponse {
        unsupported("decideAgentToolConfirmation")
    }
}
