/*
 * Silently refreshes the active pair thread after a co-reading mutation. The error is never read,
 * so both success and failure trigger a refresh.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.PairChatRouteCommandPort

internal class RefreshPairThreadAfterCoReadingMutationHandler(
    private val pairChatCommandPort: PairChatRouteCommandPort
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        pairChatCommandPort.refreshActiveThreadSilently(true)
    }
}
