/*
 * Binds a coordinator, a tab selector and a route port into a one-argument callback that passes a
 * response token on to openPairChatFromComfortVoucherResponse.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State
import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.chat.PairChatRouteCommandPort
import com.pelvania.mobile.coupon.ComfortVoucherResponseCoordinator

internal class ComfortVoucherPairChatOpener(
    private val coordinator: ComfortVoucherResponseCoordinator?,
    private val latestSelectTab: State<(MobileAppTab, ChatConversationMode?) -> Boolean>,
    private val port: PairChatRouteCommandPort
) : Function1<String, Unit> {
    /**
     * The coordinator may be null and goes on unchanged, and the tab State is handed over without
     * being read here.
     */
    override fun invoke(responseToken: String) {
        openPairChatFromComfortVoucherResponse(
            coordinator,
            latestSelectTab,
            port,
            responseToken
        )
    }
}
