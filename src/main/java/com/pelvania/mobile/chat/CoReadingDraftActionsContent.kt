/*
 * Renders the co-reading draft card's action buttons, one TimelineCardActionButton per action in
 * the presentation. Each button is enabled only when actions are enabled and nothing is busy. Each
 * action's mode string is routed to one of three start callbacks, and the prominent flag picks a
 * filled or an outlined Material button.
 */
package com.pelvania.mobile.chat

import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class CoReadingDraftActionsContent(
    private val presentation: CoReadingDraftCardPresentation,
    private val actionsEnabled: Boolean,
    private val busy: Boolean,
    private val onStartTogether: () -> Unit,
    private val onStartReadToPartner: () -> Unit,
    private val onStartSolo: () -> Unit
) {
    @Composable
    operator fun invoke() {
        presentation.actions.forEach { action: CoReadingDraftActionModel ->
            TimelineCardActionButton(
                label = action.label,
                enabled = actionsEnabled && !busy,
                prominent = action.prominent,
                onClick = when (action.mode) {
                    // Modes are compared with rawValue strings, and any other mode, including an
                    // unknown one, falls through to the solo callback.
                    CoReadingSessionCategory.TOGETHER_READ.rawValue -> onStartTogether
                    CoReadingSessionCategory.READ_TO_PARTNER.rawValue -> onStartReadToPartner
                    else -> onStartSolo
                }
            )
        }
    }
}

/** Text action of a chat timeline card; the prominent one is filled with the accent. */
@Composable
internal fun TimelineCardActionButton(label: String, enabled: Boolean, prominent: Boolean, onClick: () -> Unit) {
    if (prominent) {
        Button(onClick = onClick, enabled = enabled) { Text(label) }
    } else {
        OutlinedButton(onClick = onClick, enabled = enabled) { Text(label) }
    }
}
