/*
 * Enumerates a journal page's sync states, serializable with kotlinx.serialization.
 */
package com.pelvania.mobile.handbook.journal

import kotlinx.serialization.Serializable

@Serializable
enum class JournalSyncState {
    SYNCED,
    PENDING_CREATE,
    PENDING_UPDATE,
    PENDING_DELETE,
    SYNC_ERROR
}
