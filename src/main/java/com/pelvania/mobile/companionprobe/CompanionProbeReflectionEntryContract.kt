/*
 * Describes a reflection entry: title, probe thread, optional session ids, mode and three
 * permission flags.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeReflectionEntryContract(
    val title: String,
    val probeThreadId: String,
    val reflectionSessionId: String?,
    val agentSessionId: String?,
    val mode: CompanionProbeReflectionEntryMode,
    val canNavigate: Boolean,
    val canCreateSession: Boolean,
    val canSendMessage: Boolean,
)
