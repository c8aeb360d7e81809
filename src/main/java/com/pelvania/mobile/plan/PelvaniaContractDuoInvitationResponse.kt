/*
 * Pairs an invitation with its task, which defaults to null when absent.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractDuoInvitationResponse(
    val invitation: PelvaniaContractDuoInvitation,
    val task: PelvaniaContractTask? = null,
)
