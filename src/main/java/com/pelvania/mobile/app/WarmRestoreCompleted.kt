/*
 * Suspends until the pair chat port's last-thread restore job has completed.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.PairChatRouteCommandPort

private suspend fun warmRestoreCompleted(pairChatCommandPort: PairChatRouteCommandPort) {
    pairChatCommandPort.restoreLastThread().join()
}
