/*
 * Draws a suggestion card from Pelvania under the chat thread and connects its reject and apply
 * buttons to the caller's callbacks.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.rememberListenBondColors

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Wraps the card for a list item, turning three callbacks into the card's two actions. Reject
 * either dismisses or rejects, depending on the card's confirmationRef.
 */
@Composable
internal fun LazyItemScope.PelvaniaSuggestionItem(
    card: PairChatPelvaniaCard,
    onDismissPelvaniaCard: () -> Unit,
    onRejectPelvaniaCard: (PairChatPelvaniaCard) -> Unit,
    onApplyPelvaniaCard: (PairChatPelvaniaCard) -> Unit
) {
    PelvaniaSuggestionCard(
        card = card,
        onReject = RejectOrDismissPelvaniaCardAction(card, onDismissPelvaniaCard, onRejectPelvaniaCard),
        onApply = ApplyPelvaniaCardAction(onApplyPelvaniaCard, card),
    )
}

/** Pelvania's suggestion under the thread: its title and text, a reject or close, and the apply chip. */
@Composable
internal fun PelvaniaSuggestionCard(
    card: PairChatPelvaniaCard,
    onReject: () -> Unit,
    onApply: () -> Unit,
) {
    // canonical and terminal are worked out once per composition. Together they choose the reject
    // label and the apply control.
    val colors = rememberListenBondColors()
    val canonical = isCanonicalPelvaniaConfirmation(card)
    val terminal = isTerminalPelvaniaConfirmation(card)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ListenBondSpacing.xl, vertical = ListenBondSpacing.sm)
            .clip(MaterialTheme.shapes.large)
            .background(colors.chatBubblePelvania)
            .padding(ListenBondSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
    ) {
        // The title falls back to the command's label. The line below shows text, or body if text
        // is null, and shows nothing when the chosen value is blank or missing.
        Text(
            text = card.title ?: card.command.label,
            color = colors.chatBubblePelvaniaContent,
            style = MaterialTheme.typography.titleSmall,
        )
        (card.text ?: card.body)?.takeIf(String::isNotBlank)?.let {
            Text(text = it, color = colors.chatBubblePelvaniaContent, style = MaterialTheme.typography.bodyMedium)
        }
        // Buttons are packed at the row's end, with reject first and apply after it, spaced sm
        // apart.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The reject button's label comes from the helper, based on the card's canonical and
            // terminal flags.
            TextButton(onClick = onReject, content = pelvaniaSuggestionCardLabel(canonical, terminal, canonical))
            // The helper returns a function that is called right away to emit the apply control
            // inside this row. terminal is passed so the control can depend on it.
            pelvaniaSuggestionCardApply(card, terminal, onApply)()
        }
    }
}
