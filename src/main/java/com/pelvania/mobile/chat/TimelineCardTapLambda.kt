/*
 * Tap handler bound to one timeline card that forwards that card to onOpenTacitQuiz.
 */
package com.pelvania.mobile.chat

private class TimelineCardTapLambda(
    private val onOpenTacitQuiz: (ChatTimelineCard) -> Unit,
    private val card: ChatTimelineCard
) : () -> Unit {
    override fun invoke() {
        onOpenTacitQuiz(card)
    }
}
