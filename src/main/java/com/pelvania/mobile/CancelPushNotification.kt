/*
 * Cancels one notification by passing its integer id straight to the notifier.
 */
package com.pelvania.mobile

import com.pelvania.mobile.push.PelvaniaPushNotifier

fun cancelPushNotification(
    notifier: PelvaniaPushNotifier,
    notificationId: Int,
) {
    notifier.cancelNotification(notificationId)
}
