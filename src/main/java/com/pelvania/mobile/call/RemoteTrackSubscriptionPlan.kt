/*
 * Holds the pair of flags that planRemoteTrackSubscription returns: whether to subscribe, and
 * whether to unsubscribe first.
 */
package com.pelvania.mobile.call

data class RemoteTrackSubscriptionPlan(
    val shouldSetSubscribed: Boolean,
    val shouldToggleOffBeforeResubscribe: Boolean = false,
)
