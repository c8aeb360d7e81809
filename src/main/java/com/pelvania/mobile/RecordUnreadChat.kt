/*
 * Records a chat as unread by passing its chat id and the realtime event that triggered it to the
 * notification coordinator.
 */
package com.pelvania.mobile

import com.pelvania.mobile.push.PelvaniaNotificationCoordinator
import com.pelvania.mobile.push.PelvaniaPushRealtimeEvent

fun recordUnreadChat(
    coordinator: PelvaniaNotificationCoordinator,
    chatId: String,
    event: PelvaniaPushRealtimeEvent,
) {
    coordinator.recordUnreadChat(chatId, event)
}
