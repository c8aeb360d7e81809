/*
 * Hands a comfort voucher realtime event and the current auth session snapshot to the notification
 * coordinator, then returns the coordinator's ComfortVoucherEventHandlingResult unchanged.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.coupon.ComfortVoucherEventHandlingResult
import com.pelvania.mobile.push.PelvaniaNotificationCoordinator
import com.pelvania.mobile.push.PelvaniaPushRealtimeEvent

fun handleComfortVoucherEvent(
    coordinator: PelvaniaNotificationCoordinator,
    snapshot: NativeAuthSessionSnapshot,
    event: PelvaniaPushRealtimeEvent,
): ComfortVoucherEventHandlingResult {
    return coordinator.handleComfortVoucherEvent(snapshot, event)
}
