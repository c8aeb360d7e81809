/*
 * Cancels a group summary notification by passing the channel id and group key to the notifier.
 */
package com.pelvania.mobile

import com.pelvania.mobile.push.PelvaniaPushNotifier

fun cancelGroupSummary(
    notifier: PelvaniaPushNotifier,
    channelId: String,
    groupKey: String,
) {
    notifier.cancelGroupSummary(channelId, groupKey)
}
