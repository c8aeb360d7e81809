/*
 * Returns the pages loaded from the local cache, with no filtering.
 */
package com.pelvania.mobile.handbook.journal

internal fun SharedJournalRepository.latestLocalPages(): List<JournalPage> = localCache.loadPages()
