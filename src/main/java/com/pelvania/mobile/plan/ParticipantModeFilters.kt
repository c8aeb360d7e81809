/*
 * Draws the participant-mode filter block, with a secondary-colored label above a horizontally
 * scrollable row of filter chips. Each chip is marked selected when the selection's participant
 * mode equals its mode constant. Each click handler is built from the current selection and the
 * shared participant-mode state. The single-person chip is always shown, while the dual chip
 * depends on relationshipBound.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSpacing

internal class ParticipantModeFilters(
    private val colors: ListenBondColors,
    private val selection: PelvaniaContractFilterSelection,
    private val participantModeState: MutableState<String?>,
    private val relationshipBound: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The label and chip row stack with small spacing and stay left-aligned.
        Column(
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "参与方式",
                style = MaterialTheme.typography.labelLarge,
                color = colors.textSecondary,
            )
            // Horizontal scrolling keeps chips reachable when they overflow the width, and the
            // remembered scroll state keeps the offset across recompositions.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // The handler is remembered with both the state and the selection as keys, so a
                // changed selection produces a new handler built from it.
                ContractFilter(
                    label = "单人任务",
                    selected = selection.participantMode == PelvaniaContractParticipantMode.SINGLE,
                    onClick = remember(participantModeState, selection) {
                        ParticipantModeSingleClick(selection, participantModeState)
                    },
                )
                // The dual option only applies once a relationship is bound.
                if (relationshipBound) {
                    ContractFilter(
                        label = "双人任务",
                        selected = selection.participantMode == PelvaniaContractParticipantMode.DUAL,
                        onClick = remember(participantModeState, selection) {
                            ParticipantModeDualClick(selection, participantModeState)
                        },
                    )
                }
            }
        }
    }

}
