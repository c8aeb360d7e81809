/*
 * Shows a push notification for a payload through the notifier and returns the notifier's delivery
 * result, so callers can inspect the outcome.
 */
package com.pelvania.mobile

import com.pelvania.mobile.push.PelvaniaPushNotificationDeliveryResult
import com.pelvania.mobile.push.PelvaniaPushNotifier
import com.pelvania.mobile.push.PelvaniaPushPayload

fun showPushNotification(
    notifier: PelvaniaPushNotifier,
    payload: PelvaniaPushPayload,
): PelvaniaPushNotificationDeliveryResult {
    return notifier.show(payload)
}
