/*
 * Exposes sendComfortVoucherResponseMessage as a suspending two-string function returning Boolean,
 * so callers hold one object in place of the coordinator, port and UI state.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State
import com.pelvania.mobile.chat.PairChatRouteCommandPort
import com.pelvania.mobile.coupon.ComfortVoucherResponseCoordinator
import com.pelvania.mobile.coupon.ComfortVoucherResponseUiState

internal class ComfortVoucherResponseSender(
    private val coordinator: ComfortVoucherResponseCoordinator?,
    private val port: PairChatRouteCommandPort,
    private val comfortVoucherResponseState: State<ComfortVoucherResponseUiState>
) : suspend (String, String) -> Boolean {
    /**
     * Arguments go in token-then-text order. The State is forwarded without being read here.
     */
    override suspend fun invoke(
        responseToken: String,
        messageText: String
    ): Boolean = sendComfortVoucherResponseMessage(
        coordinator,
        port,
        comfortVoucherResponseState,
        responseToken,
        messageText
    )
}
