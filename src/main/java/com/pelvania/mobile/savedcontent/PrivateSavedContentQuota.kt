/*
 * Groups the collection-item and chat-note count quotas, a storage quota, and a task-in-progress
 * flag.
 */
package com.pelvania.mobile.savedcontent

data class PrivateSavedContentQuota(
    val collectionItems: PrivateSavedContentCountQuota,
    val chatNotes: PrivateSavedContentCountQuota,
    val storage: PrivateSavedContentStorageQuota,
    val taskInProgress: Boolean,
)
