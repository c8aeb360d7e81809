package com.pelvania.mobile.handbook.journal

import android.content.Context
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The device's journal page cache: every page with its sync state, the last synced copy of each
 * page (restored when an editor draft is discarded) and the account/space scopes that were verified
 * against the server. Kept as one JSON file; without a file it lives in memory only.
 */
class PageRepository(private val file: File? = null) {
    @Serializable
    private data class Stored(
        val pages: List<JournalPage> = emptyList(),
        val snapshots: List<JournalPage> = emptyList(),
        val verifiedScopes: Set<String> = emptySet(),
    )

    private val json = Json { ignoreUnknownKeys = true }
    private var stored: Stored = file?.takeIf(File::exists)
        ?.let { runCatching { json.decodeFromString(Stored.serializer(), it.readText()) }.getOrNull() }
        ?: Stored()

    @Synchronized
    fun latestPages(): List<JournalPage> = stored.pages

    fun loadPages(): List<JournalPage> = latestPages()

    @Synchronized
    fun save(page: JournalPage) {
        val pages = stored.pages.filterNot { it.id == page.id } + page
        val snapshots = if (page.syncState == JournalSyncState.SYNCED) {
            stored.snapshots.filterNot { it.id == page.id } + page
        } else {
            stored.snapshots
        }
        write(stored.copy(pages = pages, snapshots = snapshots))
    }

    fun savePage(page: JournalPage) = save(page)

    @Synchronized
    fun replaceAll(pages: List<JournalPage>) = write(stored.copy(pages = pages.distinctBy(JournalPage::id)))

    @Synchronized
    fun deletePage(pageId: String): Boolean {
        if (stored.pages.none { it.id == pageId }) return false
        write(stored.copy(pages = stored.pages.filterNot { it.id == pageId }, snapshots = stored.snapshots.filterNot { it.id == pageId }))
        return true
    }

    @Synchronized
    fun loadPageSnapshot(pageId: String, accountId: String, spaceId: String): JournalPage? =
        stored.snapshots.firstOrNull { page ->
            page.id == pageId &&
                (page.cacheAccountId.isBlank() || page.cacheAccountId == accountId) &&
                (spaceId.isBlank() || page.isInSpace(spaceId))
        }

    /** Marks the page as failed to sync unless a newer local version replaced it meanwhile. */
    @Synchronized
    fun markSyncErrorIfCurrent(page: JournalPage): JournalPage {
        val current = stored.pages.firstOrNull { it.id == page.id }
        if (current != null && current != page) return current
        val failed = page.copy(syncState = JournalSyncState.SYNC_ERROR)
        save(failed)
        return failed
    }

    @Synchronized
    fun isRemoteScopeVerified(accountId: String, spaceId: String): Boolean =
        scopeKey(accountId, spaceId) in stored.verifiedScopes

    @Synchronized
    fun markRemoteScopeVerified(accountId: String, spaceId: String) =
        write(stored.copy(verifiedScopes = stored.verifiedScopes + scopeKey(accountId, spaceId)))

    private fun scopeKey(accountId: String, spaceId: String) = "${accountId.trim()}\u0000${spaceId.trim()}"

    private fun write(next: Stored) {
        stored = next
        file?.let { target ->
            target.parentFile?.mkdirs()
            val tmp = File(target.path + ".tmp")
            tmp.writeText(json.encodeToString(Stored.serializer(), next))
            tmp.renameTo(target)
        }
    }

    companion object {
        fun fromContext(context: Context): PageRepository =
            PageRepository(File(context.applicationContext.filesDir, "shared_journal_pages.json"))
    }
}
