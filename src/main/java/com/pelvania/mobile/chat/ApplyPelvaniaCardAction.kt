/*
 * Binds one card to the apply callback, so invoking it applies that card.
 */
package com.pelvania.mobile.chat

internal class ApplyPelvaniaCardAction(
    private val onApplyPelvaniaCard: (PairChatPelvaniaCard) -> Unit,
    private val card: PairChatPelvaniaCard
) : () -> Unit {
    override fun invoke() {
        onApplyPelvaniaCard(card)
    }
}
