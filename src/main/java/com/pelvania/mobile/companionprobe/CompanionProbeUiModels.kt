/*
 * Turns a loaded probe thread and the screen state into UI models: the inbox card, the current
 * turn, function bar visibility and the top bar title. The current turn is the turn whose id
 * matches the thread's currentTurnId. If that id is null or matches no turn, the last turn is used
 * instead. The card offers actions only when the thread is ACTIVE, the viewer is the recipient and
 * the current turn is AWAITING_ACTION; otherwise it is read-only.
 */
package com.pelvania.mobile.companionprobe

fun CompanionProbeThreadDetail.toCompanionProbeInboxCardUiModel(): CompanionProbeInboxCardUiModel {
    // This uses the same lookup as the currentTurn property below. It is null only when turns is
    // empty, because an unmatched id also falls back to the last turn.
    val currentTurn =
        thread.currentTurnId
            ?.let { currentTurnId ->
                turns.firstOrNull { turn -> turn.probeTurnId == currentTurnId }
            }
            ?: turns.lastOrNull()
    // A null currentTurn fails the role comparison, so the card is read-only. That comparison also
    // lets the status check use currentTurn without a null check.
    val awaitingRecipientAction =
        thread.status == CompanionProbeThreadStatus.ACTIVE &&
            currentTurn?.viewerRole == CompanionProbeTurnViewerRole.RECIPIENT &&
            currentTurn.status == CompanionProbeTurnStatus.AWAITING_ACTION
    // toSet drops duplicate actions, so each button is added at most once.
    val allowedActions = currentTurn?.allowedActions.orEmpty().toSet()
    // threadId is trimmed. With no current turn, turnId and body become empty strings.
    return CompanionProbeInboxCardUiModel(
        threadId = thread.id.trim(),
        turnId = currentTurn?.probeTurnId.orEmpty(),
        body = currentTurn?.body.orEmpty(),
        readOnly = !awaitingRecipientAction,
        canOpenReflection =
            awaitingRecipientAction &&
                allowedActions.contains(CompanionProbeTurnAction.OPEN_REFLECTION),
        actions =
            if (!awaitingRecipientAction) {
                emptyList()
            } else {
                // Buttons always appear in the order reply, decline, open reflection, whatever
                // order allowedActions has. For example, allowed [OPEN_REFLECTION, REPLY] yields
                // reply and then open reflection.
                buildList {
                    if (allowedActions.contains(CompanionProbeTurnAction.REPLY)) {
                        add(
                            CompanionProbeInboxAction(
                                kind = CompanionProbeInboxActionKind.REPLY,
                                label = "回一句",
                            ),
                        )
                    }
                    if (allowedActions.contains(CompanionProbeTurnAction.DECLINE)) {
                        add(
                            CompanionProbeInboxAction(
                                kind = CompanionProbeInboxActionKind.DECLINE,
                                label = "先不回",
                            ),
                        )
                    }
                    if (allowedActions.contains(CompanionProbeTurnAction.OPEN_REFLECTION)) {
                        add(
                            CompanionProbeInboxAction(
                                kind = CompanionProbeInboxActionKind.OPEN_REFLECTION,
                                label = "和聆伴聊聊",
                            ),
                        )
                    }
                }
            },
    )
}

/**
 * Returns null when no thread detail is loaded, and also when the loaded detail has no turns.
 */
val CompanionProbeUiState.currentTurn: CompanionProbeTurnProjection?
    get() {
        val detail = threadDetail ?: return null
        val currentTurnId = detail.thread.currentTurnId
        if (currentTurnId != null) {
            val currentTurn = detail.turns.firstOrNull { it.probeTurnId == currentTurnId }
            if (currentTurn != null) return currentTurn
        }
        return detail.turns.lastOrNull()
    }

/** 仅在关系绑定后显示聆伴功能栏。 */
fun companionProbeFunctionBarVisible(
    relationshipBound: Boolean,
    @Suppress("UNUSED_PARAMETER") showConversationSwitcher: Boolean,
): Boolean = relationshipBound

data class CompanionProbeTopBarUiModel(val title: String)

/**
 * The reflection timeline has its own title; candidate and thread modes share one.
 */
fun CompanionProbeUiState.toCompanionProbeTopBarUiModel(): CompanionProbeTopBarUiModel =
    CompanionProbeTopBarUiModel(
        title = if (screenMode == CompanionProbeScreenMode.REFLECTION) "和聆伴聊聊" else "探探",
    )
