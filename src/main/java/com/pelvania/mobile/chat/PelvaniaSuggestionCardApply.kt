package com.pelvania.mobile.chat

import androidx.compose.runtime.Composable

/**
 * Once a canonical confirmation is terminal, the primary chip still shows but is disabled.
 */
internal fun pelvaniaSuggestionCardApply(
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

/** A card with a confirmation reference asks to confirm; any other applies its text. */
internal fun pelvaniaCtaLabel(card: PairChatPelvaniaCard): String =
    if (isCanonicalPelvaniaConfirmation(card)) "确认" else "用这句"

internal fun isCanonicalPelvaniaConfirmation(card: PairChatPelvaniaCard): Boolean = !card.confirmationRef.isNullOrBlank()

/** A confirmation already decided, and not rebuilt for a retry, takes no more decisions. */
internal fun isTerminalPelvaniaConfirmation(card: PairChatPelvaniaCard): Boolean =
    isCanonicalPelvaniaConfirmation(card) &&
        card.confirmationStatus != null &&
        card.confirmationStatus != "pending" &&
        card.responseType != "retryable_error"
