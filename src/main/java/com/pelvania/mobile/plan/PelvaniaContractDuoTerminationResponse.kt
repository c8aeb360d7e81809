/*
 * Pairs a termination request with its task, which defaults to null.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractDuoTerminationResponse(
    val terminationRequest: PelvaniaContractDuoTerminationRequest,
    val task: PelvaniaContractTask? = null,
)
