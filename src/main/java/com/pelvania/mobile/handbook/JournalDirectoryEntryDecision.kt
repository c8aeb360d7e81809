package com.pelvania.mobile.handbook

/**
 * Whether the directory should be opened, together with the entry request that was handled.
 */
data class JournalDirectoryEntryDecision(
    val shouldOpenDirectory: Boolean,
    val handledEntryRequest: Int,
)
