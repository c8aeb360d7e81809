/*
 * Signals an active pair-chat cooldown with thread state, prompt and sessions, reusing the cause's
 * message or a fixed default.
 */
package com.pelvania.mobile.chat

class ChatCooldownActiveException(
    val state: ChatThreadState,
    val promptText: String,
    val mediationSession: MediationSessionSummary?,
    val cooldownSession: CooldownSessionSummary,
    cause: Throwable,
) : IllegalStateException(cause.message ?: "Pair chat cooldown is active.", cause)
