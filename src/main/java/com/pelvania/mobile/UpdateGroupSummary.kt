/*
 * Updates a group summary notification by passing the channel id, group key and active count to
 * the notifier unchanged.
 */
package com.pelvania.mobile

import com.pelvania.mobile.push.PelvaniaPushNotifier

fun updateGroupSummary(
    notifier: PelvaniaPushNotifier,
    channelId: String,
    groupKey: String,
    activeCount: Int,
) {
    notifier.updateGroupSummary(channelId, groupKey, activeCount)
}
