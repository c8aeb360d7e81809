package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.withSessionRefreshRetry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SharedJournalRepository(
    private val relationshipSpaceApi: RelationshipSpaceApi,
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot?,
    private val currentSpaceIdReader: () -> String?,
    private val contentPageIdsReader: (String, String) -> List<String>,
    private val localPagesReader: () -> List<JournalPage>,
    private val localPersister: (List<JournalPage>) -> Unit,
    private val localWriteMutex: Mutex = Mutex(),
) {
    private suspend fun mergeRemotePagesIntoLocalCache(
        remotePages: List<JournalPage>,
        session: NativeAuthSessionSnapshot,
        currentSpaceId: String,
    ): SharedJournalSnapshot = localWriteMutex.withLock {
        val localPages = withContext(Dispatchers.IO) { localPagesReader() }
        val localSpacePages = localPages.filter { page ->
            page.isLocalDraftOwnedBy(session.accountId) && page.isInSpace(currentSpaceId)
        }
        // Synced pages of this account that the server no longer returns.
        val staleSyncedPages = localPages.filter { page ->
            page.syncState == JournalSyncState.SYNCED &&
                page.cacheAccountId.trim() == session.accountId.trim() &&
                !page.remotePageId.isNullOrBlank() &&
                page.isInSpace(currentSpaceId) &&
                remotePages.none { remotePage -> pagesRepresentSame(page, remotePage) }
        }
        withContext(Dispatchers.IO) {
            val staleIds = staleSyncedPages.map(JournalPage::id).toSet()
            // The store is read again here instead of reusing localPages, and only the stale ids
            // are removed from it.
            localPersister(localPagesReader().filterNot { it.id in staleIds })
        }

        // Pending deletes are left out here because they hide their remote page instead of merging
        // into it.
        val pendingPages = localSpacePages.pendingPagesOwnedBy(session.accountId)
            .filter { it.syncState != JournalSyncState.PENDING_DELETE }
        val pendingDeletes = localSpacePages.filter { it.syncState == JournalSyncState.PENDING_DELETE }
        // Remote pages the user has deleted locally stay hidden until the deletion is synced.
        val visibleRemotePages = remotePages.filter { remotePage ->
            pendingDeletes.none { pendingDelete -> pagesRepresentSame(pendingDelete, remotePage) }
        }
        val mergedRemotePages = visibleRemotePages.map { remotePage ->
            val pendingLocalPage = pendingPages.firstOrNull { pagesRepresentSame(it, remotePage) }
            if (pendingLocalPage != null) {
                mergePendingLocalPage(remotePage, pendingLocalPage, session.accountId)
            } else {
                remotePage
            }
        }
        // Local pages that were never uploaded, or that have unsynced changes not matched by a remote page.
        val localOnlyPages = localSpacePages.filter { page ->
            page.syncState != JournalSyncState.PENDING_DELETE &&
                (page.remotePageId.isNullOrBlank() ||
                    (page.syncState != JournalSyncState.SYNCED &&
                        visibleRemotePages.none { remotePage -> pagesRepresentSame(page, remotePage) }))
        }.map { page -> normalizePageOwnership(page, session.accountId) }
        // distinctBy keeps the first page per id, so a merged remote page wins over a local-only
        // page with the same id.
        val mergedPages = (mergedRemotePages + localOnlyPages).distinctBy(JournalPage::id)
        withContext(Dispatchers.IO) {
            // Only this account's drafts in this space are replaced; pages of other accounts or
            // spaces are written back unchanged.
            localPersister(
                localPagesReader().filterNot { page ->
                    page.isLocalDraftOwnedBy(session.accountId) && page.isInSpace(currentSpaceId)
                } + mergedPages
            )
        }

        SharedJournalSnapshot(
            session.accountId,
            mergedPages,
            authoritativeRemotePageIds = remotePages
                .flatMap { page -> listOfNotNull(page.id, page.remotePageId) }
                .map(String::trim)
                .filter(String::isNotEmpty)
                .toSet(),
            isRemoteAuthoritative = true,
        )
    }

    /**
     * A blank or whitespace-only space id is treated as null.
     */
    fun currentDraftSpaceId(): String? = currentSpaceIdReader()?.trim()?.takeIf(String::isNotEmpty)

    suspend fun loadLocalContentPageIds(
        currentAccountId: String,
        relationshipSpaceId: String? = null,
    ): List<String> {
        val owner = currentAccountId.trim()
        // The space is resolved before the owner check, so a missing space also yields an empty
        // list.
        val spaceId = relationshipSpaceId?.trim()?.takeIf(String::isNotEmpty)
            ?: currentDraftSpaceId()
            ?: return emptyList()
        if (owner.isEmpty()) return emptyList()
        return withContext(Dispatchers.IO) {
            contentPageIdsReader(owner, spaceId)
        }
    }

    suspend fun resolveDraftSpaceId(): String? {
        // Without a stored session this returns null without calling the refresh wrapper.
        currentSessionReader() ?: return null
        return withSessionRefreshRetry(
            currentSession = currentSessionReader,
            saveSession = sessionSaver,
            refreshSession = refreshSessionCall,
            missingSessionMessage = "请先登录后再上传手记页图片。",
            action = { session ->
                currentDraftSpaceId() ?: relationshipSpaceApi.loadWorkspace(session.accessToken).state.space?.id
            },
        )
    }

}
