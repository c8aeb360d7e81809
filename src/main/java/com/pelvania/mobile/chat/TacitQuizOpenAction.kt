/*
 * Opens the tacit quiz for the dialog state's current card. Nothing happens when that card is
 * null.
 */
package com.pelvania.mobile.chat

internal class TacitQuizOpenAction(
    private val dialogState: TacitQuizDialogState,
    private val onOpenTacitQuiz: (ChatTimelineCard) -> Unit
) : () -> Unit {
    override fun invoke() {
        dialogState.card?.let(onOpenTacitQuiz)
    }
}
