/*
 * Pairs an account id with journal pages, plus optional staleness and remote page-id state.
 */
package com.pelvania.mobile.handbook.journal

data class SharedJournalSnapshot(
    val currentAccountId: String,
    val pages: List<JournalPage>,
    val isStale: Boolean = false,
    val remotePageIds: Set<String> = emptySet(),
    val remotePageIdsAreAuthoritative: Boolean = false,
)
