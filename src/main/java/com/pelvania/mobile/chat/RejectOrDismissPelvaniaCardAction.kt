/*
 * Chooses what the card's reject button does. Cards without a confirmation reference are
 * dismissed, and all others are rejected.
 */
package com.pelvania.mobile.chat

import kotlin.text.isNullOrBlank

internal class RejectOrDismissPelvaniaCardAction(
    private val card: PairChatPelvaniaCard,
    private val onDismissPelvaniaCard: () -> Unit,
    private val onRejectPelvaniaCard: (PairChatPelvaniaCard) -> Unit
) : () -> Unit {
    override fun invoke() {
        // A null, empty or whitespace-only reference counts as missing.
        if (card.confirmationRef.isNullOrBlank()) onDismissPelvaniaCard()
        else onRejectPelvaniaCard(card)
    }
}
