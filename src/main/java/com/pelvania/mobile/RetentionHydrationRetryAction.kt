/*
 * Zero-argument callback asking the activity to retry relationship retention hydration.
 */
package com.pelvania.mobile

internal class RetentionHydrationRetryAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.retryRelationshipRetentionHydration()
    }
}
