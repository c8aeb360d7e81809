package com.pelvania.mobile.handbook.journal

import android.content.Context
import com.pelvania.mobile.handbook.LocalJsonFileStore
import java.io.File
import kotlinx.serialization.Serializable

/**
 * The device's journal page cache: every page with its sync state, the last synced copy of each
 * page (restored when an editor draft is discarded) and the account/space scopes that were verified
 * against the server, in a [LocalJsonFileStore].
 */
class PageRepository(file: File? = null) : LocalJsonFileStore<PageRepository.Stored>(file, Stored.serializer(), Stored()) {
    @Serializable
    data class Stored(
        val pages: List<JournalPage> = emptyList(),
        val snapshots: List<JournalPage> = emptyList(),
    )

    @Synchronized
    fun latestPages(): List<JournalPage> = data.pages

    fun loadPages(): List<JournalPage> = latestPages()

    @Synchronized
    fun save(page: JournalPage) {
        val pages = data.pages.filterNot { it.id == page.id } + page
        val snapshots = if (page.syncState == JournalSyncState.SYNCED) {
            data.snapshots.filterNot { it.id == page.id } + page
        } else {
            data.snapshots
        }
        write(data.copy(pages = pages, snapshots = snapshots))
    }

    fun savePage(page: JournalPage) = save(page)

    @Synchronized
    fun replaceAll(pages: List<JournalPage>) = write(data.copy(pages = pages.distinctBy(JournalPage::id)))

    @Synchronized
    fun deletePage(pageId: String): Boolean {
        if (data.pages.none { it.id == pageId }) return false
        write(data.copy(pages = data.pages.filterNot { it.id == pageId }, snapshots = data.snapshots.filterNot { it.id == pageId }))
        return true
    }

    @Synchronized
    fun loadPageSnapshot(pageId: String, accountId: String, spaceId: String): JournalPage? =
        data.snapshots.firstOrNull { page ->
            page.id == pageId &&
                (page.cacheAccountId.isBlank() || page.cacheAccountId == accountId) &&
                (spaceId.isBlank() || page.isInSpace(spaceId))
        }

    /** Marks the page as failed to sync unless a newer local version replaced it meanwhile. */
    @Synchronized
    fun markSyncErrorIfCurrent(page: JournalPage): JournalPage {
        val current = data.pages.firstOrNull { it.id == page.id } ?: return page.copy(syncState = JournalSyncState.SYNC_ERROR)
        if (current != page) return current
        val failed = page.copy(syncState = JournalSyncState.SYNC_ERROR)
        save(failed)
        return failed
    }

    companion object {
        fun fromContext(context: Context): PageRepository =
            PageRepository(File(context.applicationContext.filesDir, "shared_journal_pages.json"))
    }
}
