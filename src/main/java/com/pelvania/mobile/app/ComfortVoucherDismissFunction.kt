/*
 * Wraps dismissal of a comfort-voucher response as a function object that takes a response token
 * and returns a Boolean, so it can be passed wherever a (String) -> Boolean callback is expected.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pelvania.mobile.coupon.ComfortVoucherResponseCoordinator
import com.pelvania.mobile.coupon.ComfortVoucherResponseRecord
import com.pelvania.mobile.coupon.ComfortVoucherResponseUiState

internal class ComfortVoucherDismissFunction(
    private val coordinator: ComfortVoucherResponseCoordinator,
    private val visibleComfortVoucherResponses: List<ComfortVoucherResponseRecord>,
    private val comfortVoucherResponseState: State<ComfortVoucherResponseUiState>,
    private val dismissedComfortVoucherResponseTokens: MutableState<Set<String>>,
) : (String) -> Boolean {
    /**
     * Forwards the token with the captured coordinator, visible records, UI state and
     * dismissed-token holder to dismissComfortVoucherResponse and returns its result unchanged;
     * the dismissed set is handed over as a MutableState, so that call gets write access to it.
     */
    override fun invoke(responseToken: String): Boolean = dismissComfortVoucherResponse(
        coordinator = coordinator,
        records = visibleComfortVoucherResponses,
        responseState = comfortVoucherResponseState,
        dismissedTokens = dismissedComfortVoucherResponseTokens,
        responseToken = responseToken,
    )
}
