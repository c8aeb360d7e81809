package com.pelvania.mobile.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PelvaniaSuggestionItem(
    private val card: PairChatPelvaniaCard,
    private val onDismissPelvaniaCard: () -> Unit,
    private val onRejectPelvaniaCard: (PairChatPelvaniaCard) -> Unit,
    private val onApplyPelvaniaCard: (PairChatPelvaniaCard) -> Unit
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Both handlers wrap the same card; reject falls back to dismiss when the card has no
        // confirmationRef.
        PelvaniaSuggestionCard(
            card = card,
            onReject = RejectOrDismissPelvaniaCardAction(card, onDismissPelvaniaCard, onRejectPelvaniaCard),
            onApply = ApplyPelvaniaCardAction(onApplyPelvaniaCard, card),
        )
    }
}
