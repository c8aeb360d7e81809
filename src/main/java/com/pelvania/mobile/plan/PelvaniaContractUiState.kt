/*
 * Immutable state of the contract screen: the loaded snapshot, progress flags, feedback, draw
 * state, pending duo requests and card-detail results.
 */
package com.pelvania.mobile.plan

/**
 * Defaults give the first state: loading is true, no command is running, the draw state is Idle
 * and every optional field is null.
 */
data class PelvaniaContractUiState(
    val snapshot: PelvaniaContractSnapshot = PelvaniaContractSnapshot(),
    val loading: Boolean = true,
    val commandInFlight: Boolean = false,
    val feedbackMessage: String? = null,
    val drawState: PelvaniaContractDrawState = PelvaniaContractDrawState.Idle,
    val activeInvitation: PelvaniaContractDuoInvitation? = null,
    val terminationRequest: PelvaniaContractDuoTerminationRequest? = null,
    val cardDetailLoading: Boolean = false,
    val cardDetail: PelvaniaContractCardDetail? = null,
    val cardDetailError: String? = null
)
