package com.pelvania.mobile.chat

/**
 * The pair chat's busy and mediator state. The first five fields are the busy side and the next
 * six the mediator side, in the order ChatViewModelClearMediatorProjection relies on.
 */
data class PairChatSkillUiState(
    val spaceId: String = "",
    val ownBusyStatus: BusyStatusSummary? = null,
    val partnerBusyStatus: BusyStatusSummary? = null,
    val pendingBusyPrompt: PendingBusyPrompt? = null,
    val lastBufferedMessage: BusyBufferedMessage? = null,
    val mediationSession: MediationSessionSummary? = null,
    val proposalSummary: CooldownProposalSummary? = null,
    val cooldownSession: CooldownSessionSummary? = null,
    val aftercareSession: AftercareSessionSummary? = null,
    val cooldownPrompt: String? = null,
    val skillActionLoading: Boolean = false,
    val creatingCoReading: Boolean = false,
) {
    /** Sending is locked while a cool-down session runs, that is until it has an end time. */
    val isChatLocked: Boolean
        get() = cooldownSession?.let { it.actualEndAt == null && it.status.trim().equals("active", ignoreCase = true) } == true

    val promptText: String?
        get() = cooldownPrompt
}
