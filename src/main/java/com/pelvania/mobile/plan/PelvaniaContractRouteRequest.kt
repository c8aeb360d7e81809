/*
 * Bundles the inputs for a contract route request; every field has a default, so a no-argument
 * call gives source HOME with all other fields null.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractRouteRequest(
    val source: PelvaniaContractEntrySource = PelvaniaContractEntrySource.HOME,
    val taskId: String? = null,
    val contractAction: String? = null,
    val invitationId: String? = null,
    val terminationRequestId: String? = null,
    val participantMode: PelvaniaContractParticipantMode? = null
)
