package com.pelvania.mobile.chat

import androidx.compose.runtime.Composable

/**
 * Once a canonical confirmation is terminal, the primary chip still shows but is disabled.
 */
private fun pelvaniaSuggestionCardApply(
    card: PairChatPelvaniaCard,
    isTerminalCanonicalConfirmation: Boolean,
    onApply: () -> Unit
): @Composable () -> Unit = {
    ActionChip(
        label = pelvaniaCtaLabel(card),
        enabled = !isTerminalCanonicalConfirmation,
        primary = true,
        onClick = onApply
    )
}
