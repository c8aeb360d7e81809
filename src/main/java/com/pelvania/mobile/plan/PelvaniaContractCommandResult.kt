/*
 * Outcome of a command in which every part is optional, so callers must null-check the task,
 * invitation, termination request and warning.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractCommandResult(
    val task: PelvaniaContractTask? = null,
    val invitation: PelvaniaContractDuoInvitation? = null,
    val terminationRequest: PelvaniaContractDuoTerminationRequest? = null,
    val warning: String? = null,
)
