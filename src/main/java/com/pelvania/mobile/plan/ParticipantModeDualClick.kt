/*
 * Click handler that toggles the dual participant mode through the shared setter. It writes null
 * when selection already reports DUAL, and the string "DUAL" otherwise.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

internal class ParticipantModeDualClick(
    private val selection: PelvaniaContractFilterSelection,
    private val participantMode: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setParticipantModeState(
            participantMode = participantMode,
            nextValue = if (selection.participantMode == PelvaniaContractParticipantMode.DUAL) null else "DUAL",
        )
    }
}
