/*
 * Deletes each given page from the local cache by its id.
 */
package com.pelvania.mobile.handbook.journal

internal fun SharedJournalRepository.deleteStalePages(staleSyncedPages: List<JournalPage>) {
    staleSyncedPages.forEach { stalePage ->
        localCache.deletePage(stalePage.id)
    }
}
