/*
 * Suspends while the coordinator refreshes the visible chat for an action and an optional call id,
 * then returns the coordinator's Boolean.
 */
package com.pelvania.mobile

import com.pelvania.mobile.push.PelvaniaNotificationCoordinator

suspend fun refreshVisibleChat(
    coordinator: PelvaniaNotificationCoordinator,
    action: String,
    callId: String?,
): Boolean {
    return coordinator.refreshVisibleChat(action, callId)
}
