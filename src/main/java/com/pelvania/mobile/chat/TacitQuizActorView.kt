/*
 * Bundles one actor's view of a quiz session: own answer, partner status, revealed answers and
 * result.
 */
package com.pelvania.mobile.chat

data class TacitQuizActorView(
    val session: TacitQuizSession,
    val actorRole: TacitQuizActorRole,
    val ownAnswer: TacitQuizAnswer? = null,
    val partnerAnswered: Boolean = false,
    val revealedAnswers: List<TacitQuizAnswer> = emptyList(),
    val result: TacitQuizResult? = null,
    val allowedActions: Set<String> = emptySet(),
    val terminalReason: String? = null,
) {
    /**
     * Both flags need an exact, case-sensitive match on the action string, so the default empty
     * set makes both false.
     */
    val canAnswer: Boolean
        get() = allowedActions.contains("answer")

    val canCreateNext: Boolean
        get() = allowedActions.contains("next")
}
