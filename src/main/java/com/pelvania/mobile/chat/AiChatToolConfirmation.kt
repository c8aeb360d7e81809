/*
 * Tool confirmation shown in chat, built from a native projection, with a local action state and a
 * derived idempotency key.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAgentToolConfirmationProjection

internal data class AiChatToolConfirmation(
    val confirmationRef: String,
    val safeActionProjection: String,
    val confirmationPolicy: String,
    val status: String,
    val deadlineAt: String,
    val actionState: AiChatToolConfirmationActionState = AiChatToolConfirmationActionState.READY
) {
    /**
     * Derived from the reference, e.g. "c1" gives "android-agent-confirmation-c1", so every
     * decision on one confirmation reuses the same key.
     */
    val idempotencyKey: String
        get() = "android-agent-confirmation-$confirmationRef"

    companion object {
        /**
         * Copies the projection's fields unchanged and defaults the action state to READY.
         */
        fun fromProjection(
            projection: NativeAgentToolConfirmationProjection,
            actionState: AiChatToolConfirmationActionState = AiChatToolConfirmationActionState.READY
        ): AiChatToolConfirmation =
            AiChatToolConfirmation(
                confirmationRef = projection.confirmationRef,
                safeActionProjection = projection.safeActionProjection,
                confirmationPolicy = projection.confirmationPolicy,
                status = projection.status,
                deadlineAt = projection.deadlineAt,
                actionState = actionState
            )
    }
}
