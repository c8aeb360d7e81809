/*
 * Clears the activity's hydration job and its key, but only if the finished job is still the
 * stored one. A newer job that replaced it is left alone.
 */
package com.pelvania.mobile

import kotlinx.coroutines.Job

internal class RelationshipHydrationCleanup(
    private val activity: MainActivity,
    private val job: Job,
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        if (activity.relationshipRetentionHydrationJob === job) {
            activity.relationshipRetentionHydrationJob = null
            activity.relationshipRetentionHydrationJobKey = null
        }
    }
}
