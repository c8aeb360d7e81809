/*
 * Holds a filter choice whose two fields default to null, so the default instance selects neither.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractFilterSelection(
    val planKind: PelvaniaContractPlanKind? = null,
    val participantMode: PelvaniaContractParticipantMode? = null,
)
