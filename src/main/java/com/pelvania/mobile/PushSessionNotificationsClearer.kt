/*
 * Forwards nullable account and session ids to the realtime controller's clearSessionNotifications
 * and returns its Boolean result unchanged.
 */
package com.pelvania.mobile

import com.pelvania.mobile.push.PelvaniaPushRealtimeController

internal class PushSessionNotificationsClearer(
    private val receiver: PelvaniaPushRealtimeController,
) : (String?, String?) -> Boolean {
    override fun invoke(accountId: String?, sessionId: String?): Boolean {
        return receiver.clearSessionNotifications(accountId, sessionId)
    }
}
