package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Excerpt: this file shows part of SharedJournalRepository. It covers the remote write path:
// retrying a page patch after a conflict, persisting an acknowledged page under the local
// write lock, and loading the shared story pages of a relationship space.
// Members used here that are declared elsewhere in the class:
//   suspend fun patchRemotePage(session: NativeAuthSessionSnapshot, page: JournalPage, currentAccountId: String): JournalPage
//   private fun parseJournalPage(remotePage: JournalRemotePageRecord, spaceId: String): JournalPage?
//   suspend fun resolveCurrentSpaceId(session: NativeAuthSessionSnapshot): String?
internal class SharedJournalRepository(
    private val backend: JournalRemoteApi,
    private val currentTimeProvider: () -> Long = { System.currentTimeMillis() }
) {
    private val localWriteMutex = Mutex()

    internal suspend fun loadRemotePages(
        session: NativeAuthSessionSnapshot,
        requestedSpaceId: String? = null
    ): List<JournalPage> {
        // An explicit space id wins, and a blank one counts as absent. Otherwise the current space
        // is used, and the load throws if neither is available.
        val spaceId = requestedSpaceId?.trim()?.takeIf { it.isNotEmpty() }
            ?: resolveCurrentSpaceId(session)?.trim()?.takeIf { it.isNotEmpty() }
            ?: error("当前关系空间不可用，已停止读取关系手记。")
        val remotePages = backend.listPages(session, spaceId)
            .filter { it.pageKind == "story" && it.visibility == "relationship_shared" }
            .sortedWith(compareBy<JournalRemotePageRecord> {
                recordSortKeyOne(it)
            }.thenBy { recordSortKeyTwo(it) })
        val parsedPages = remotePages.mapNotNull { remotePage -> parseJournalPage(remotePage, spaceId) }
        // Every filtered page must parse; a single unparseable page fails the whole load instead
        // of returning a partial list that could replace local pages.
        check(parsedPages.size == remotePages.size) { "关系手账页格式暂不兼容，已保留本地内容。" }
        return parsedPages.map {
            it.copy(cacheAccountId = session.accountId.trim())
        }
    }

    internal suspend fun patchRemotePageWithConflictRecovery(
        session: NativeAuthSessionSnapshot,
        latestPage: JournalPage,
        draft: JournalPage,
        currentAccountId: String
    ): JournalPage {
        var basePage = latestPage
        // At most two patch attempts: the first, plus one retry after a 409 or 412 conflict.
        repeat(2) { attempt ->
            val elementMerge = mergeJournalElementContent(basePage, draft, currentAccountId)
            // The timestamp is read again on each attempt, so a retry carries a newer remote
            // update time.
            val patchPage = mergeEditableMetadataFrom(
                basePage = basePage,
                currentPage = draft,
                remoteUpdatedAt = currentTimeProvider(),
                applyLocalMetadata = shouldApplyLocalPageMetadata(
                    basePage = basePage,
                    currentPage = draft,
                    currentAccountId = currentAccountId
                )
            ).copy(
                elements = elementMerge.elements,
                tombstones = elementMerge.tombstones,
                syncState = draft.syncState,
                draftOwnerAccountId = draft.draftOwnerAccountId.trim().ifEmpty { currentAccountId.trim() },
                pageMetadataDraftOwnerAccountId = draft.pageMetadataDraftOwnerAccountId,
                spaceId = draft.spaceId,
                cacheAccountId = draft.cacheAccountId
            )
            try {
                // This return exits the whole function from inside repeat, so a successful patch
                // ends the loop immediately.
                return patchRemotePage(session, patchPage, currentAccountId)
            } catch (apiException: NativeAuthApiException) {
                // Retry only bounded optimistic-concurrency responses. If the page
                // was deleted or the retry read cannot find it, keep the conflict
                // observable instead of pretending the shared write succeeded.
                if (apiException.statusCode !in setOf(409, 412) || attempt == 1) {
                    throw apiException
                }
                // Re-read the authority side of the merge as well; the next
                // attempt must not start from only the page selected by the
                // caller before the remote write conflicted.
                val latestRemotePage = loadRemotePages(session, draft.spaceId)
                    .firstOrNull { candidate ->
                        candidate.remotePageId == latestPage.remotePageId || candidate.id == latestPage.id
                    } ?: throw apiException
                // Only the merge base is refreshed; the draft stays the same, so local edits are
                // re-merged against the newly read remote page.
                basePage = latestRemotePage
            }
        }
        // Both attempts end by returning or throwing, so this line only satisfies the declared
        // return type.
        error("关系手账页冲突重试未产生结果。")
    }

    internal suspend fun persistRemoteAcknowledgement(
        attemptedPage: JournalPage,
        acknowledgedPage: JournalPage,
        currentAccountId: String
    ): JournalPage =
        localWriteMutex.withLock {
            // The write runs on the IO dispatcher while the mutex is held, so acknowledgements
            // never overlap other writes that take localWriteMutex.
            withContext(Dispatchers.IO) {
                writeAcknowledgedPage(attemptedPage, acknowledgedPage, currentAccountId)
            }
        }

}
