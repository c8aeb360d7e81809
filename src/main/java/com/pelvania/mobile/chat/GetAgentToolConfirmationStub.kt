/*
 * Stands in for fetching an agent tool confirmation by id.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAgentToolConfirmationProjection
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private object GetAgentToolConfirmationStub {
    /**
     * Neither parameter is read; every call goes to unsupported with the operation name.
     */
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        confirmationId: String,
    ): NativeAgentToolConfirmationProjection {
        unsupported("getAgentToolConfirmation")
    }
}
