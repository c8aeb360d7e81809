/*
 * Holds the shared participant-mode setter and a click handler that toggles SINGLE. The handler
 * writes null when selection already reports SINGLE, and "SINGLE" otherwise.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

/**
 * Both the single and dual click handlers write through this one assignment.
 */
internal fun setParticipantModeState(
    participantMode: MutableState<String?>,
    nextValue: String?,
) {
    participantMode.value = nextValue
}

internal class ParticipantModeSingleClick(
    private val selection: PelvaniaContractFilterSelection,
    private val participantMode: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setParticipantModeState(
            participantMode = participantMode,
            nextValue = if (selection.participantMode == PelvaniaContractParticipantMode.SINGLE) null else "SINGLE",
        )
    }
}
