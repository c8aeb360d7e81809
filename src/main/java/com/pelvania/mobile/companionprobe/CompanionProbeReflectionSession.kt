/*
 * Immutable session record that carries its state enum and a separate canWrite flag;
 * terminalNoticeAt may be null, and all timestamps stay strings.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeReflectionSession(
    val id: String,
    val probeThreadId: String,
    val ownerAccountId: String,
    val agentSessionId: String,
    val state: CompanionProbeReflectionSessionState,
    val canWrite: Boolean,
    val createdAt: String,
    val updatedAt: String,
    val terminalNoticeAt: String?,
)
