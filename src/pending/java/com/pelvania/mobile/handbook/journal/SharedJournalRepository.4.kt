package com.pelvania.mobile.handbook.journal

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SharedJournalRepository {
    private lateinit var backgroundSyncScope: CoroutineScope
    internal lateinit var localDraftJobs: MutableMap<String, Job>
    internal lateinit var localDraftFlushMutex: Mutex
    internal lateinit var pageSyncJobs: MutableMap<String, Job>
    private lateinit var pageSyncGenerations: MutableMap<String, Long>
    internal lateinit var localWriteMutex: Mutex

    suspend fun savePage(page: JournalPage, currentAccountId: String): JournalPage {
        requireDraftAccount(page, currentAccountId)
        if (!isJournalPageEligibleForRemoteSync(page)) {
            return saveLocalDraft(page, currentAccountId)
        }
        val ownerAccountId = resolveDraftOwnerAccountId(page, currentAccountId)
        val localPage = persistLocalPage(
            page.copy(
                ownerAccountId = page.ownerAccountId.trim().ifEmpty { ownerAccountId },
                syncState = if (!page.remotePageId.isNullOrBlank()) {
                    JournalSyncState.PENDING_UPDATE
                } else {
                    JournalSyncState.PENDING_CREATE
                },
                draftOwnerAccountId = ownerAccountId,
                spaceId = page.spaceId?.trim()?.takeUnless { it.isEmpty() },
                lastEditedByAccountId = currentAccountId.trim(),
            ),
        )
        // Starts as the page already persisted locally; savePageOnSession replaces it with
        // whatever pageStore.save returns, so the fallback always works from the last locally
        // written version.
        val returnedPage = Ref.ObjectRef<JournalPage>()
        returnedPage.element = localPage
        return try {
            withJournalSession("\u8bf7\u5148\u767b\u5f55\u540e\u518d\u4fdd\u5b58\u624b\u8bb0\u9875\u3002") { sessionSnapshot ->
                savePageOnSession(
                    currentAccountId = currentAccountId,
                    localPage = localPage,
                    returnedPage = returnedPage,
                    page = page,
                    ownerAccountId = ownerAccountId,
                    sessionSnapshot = sessionSnapshot,
                )
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so a cancelled save is not turned into a local-fallback
            // result.
            if (error is CancellationException) {
                throw error
            }
            // Remote save failed: fall back to the latest locally stored page.
            localWriteMutex.withLock {
                withContext(Dispatchers.IO) {
                    savePageLocalFallback(returnedPage)
                }
            }
        }
    }

    private suspend fun savePageOnSession(
        currentAccountId: String,
        localPage: JournalPage,
        returnedPage: Ref.ObjectRef<JournalPage>,
        page: JournalPage,
        ownerAccountId: String,
        sessionSnapshot: NativeAuthSessionSnapshot,
    ): JournalPage {
        // Tombstone reclaim, the remote call and the local store write all happen under
        // localWriteMutex, so no other local write can land between them.
        val synced = localWriteMutex.withLock {
            val pageClientId = localPage.id
            val reclaimedPage = reclaimPendingDeleteTombstone(
                session = sessionSnapshot,
                pageClientId = pageClientId,
                clientVersion = localPage.clientVersion,
                sourceIdentifier = localPage.sourceIdentifier,
                notePath = localPage.notePath,
            )
            // A reclaimed pending-delete tombstone takes the place of the create or update call.
            val saved = if (reclaimedPage != null) {
                reclaimedPage
            } else {
                if (localPage.remotePageId.isNullOrBlank()) {
                    journalApi.createPage(localPage.toCreateRequest(sessionSnapshot.spaceId)).toJournalPage(localPage)
                } else {
                    journalApi.updatePage(
                        pageId = localPage.remotePageId,
                        request = localPage.toUpdateRequest(sessionSnapshot.spaceId),
                    ).toJournalPage(localPage, ownerAccountId)
                }
            }
            // Body and source or path fields always come from the local page; remote metadata
            // falls back to local values when the server omits them. baseServerVersion prefers the
            // local base over any server version.
            val synced = saved.copy(
                ownerAccountId = ownerAccountId,
                spaceId = sessionSnapshot.spaceId,
                body = localPage.body,
                syncState = JournalSyncState.SYNCED,
                remoteUpdatedAt = saved.remoteUpdatedAt ?: localPage.remoteUpdatedAt,
                clientMutationId = saved.clientMutationId ?: localPage.clientMutationId,
                clientVersion = saved.clientVersion ?: localPage.clientVersion,
                baseServerVersion = localPage.baseServerVersion ?: saved.serverVersion ?: localPage.serverVersion,
                sourceIdentifier = localPage.sourceIdentifier,
                sourceUpdatedAt = localPage.sourceUpdatedAt,
                sourcePath = localPage.sourcePath,
                notePath = localPage.notePath,
                archiveRuntimeId = localPage.archiveRuntimeId,
                lastSyncedAt = System.currentTimeMillis(),
                lastSyncedLocalUpdatedAt = localPage.updatedAt,
                lastError = localPage.lastError,
                pendingOperation = if (localPage.isDeleted) {
                    PendingOperation.DELETE_EXTERNAL_AND_PURGE
                } else {
                    null
                },
                isDeleted = localPage.isDeleted,
                deletedAt = localPage.deletedAt,
            )
            // Keeps the local file path when the server result has none.
            val storedPage = if (saved.localPath.isBlank() && localPage.localPath.isNotBlank()) {
                synced.copy(localPath = localPage.localPath)
            } else {
                synced
            }
            pageStore.save(storedPage, currentAccountId = currentAccountId).also { returnedPage.element = it }
        }
        // Returns the synced copy; returnedPage holds what the store actually wrote.
        return synced
    }

    private suspend fun savePageLocalFallback(
        returnedPage: Ref.ObjectRef<JournalPage>,
    ): JournalPage {
        val remoteSyncError = "\u8fdc\u7aef\u540c\u6b65\u5931\u8d25\uff0c\u5f53\u524d\u5185\u5bb9\u5df2\u4fdd\u5b58\u672c\u5730"
        return returnedPage.element.copy(
            syncState = JournalSyncState.ERROR,
            remoteUpdatedAt = returnedPage.element.remoteUpdatedAt,
            lastSyncedAt = returnedPage.element.lastSyncedAt,
            lastError = remoteSyncError,
        )
    }

    fun schedulePageRemoteSync(
        page: JournalPage,
        currentAccountId: String,
        onSuccess: (JournalPage) -> Unit = {},
    ): Job {
        if (!isJournalPageEligibleForRemoteSync(page)) {
            cancelPageRemoteSync(pageId = page.id)
            // Ineligible pages cancel any running sync and get an empty job that finishes at once,
            // so callers always receive a Job.
            return backgroundSyncScope.launch(start = CoroutineStart.UNDISPATCHED) {
            }
        }

        return synchronized(pageSyncJobs) {
            // Bumping the generation makes any older run of this page fail
            // isCurrentPageSyncGeneration.
            val generation = nextPageSyncGenerationLocked(page.id)
            val previousJob = pageSyncJobs.remove(page.id)?.also { it.cancel() }
            val job = backgroundSyncScope.launch {
                // Let the cancelled previous sync of this page finish before starting a new one.
                previousJob?.join()
                runPageRemoteSync(page = page, generation = generation, currentAccountId = currentAccountId, onPageSynced = onSuccess)
            }
            pageSyncJobs[page.id] = job
            // Runs on every completion, including cancellation and failure.
            job.invokeOnCompletion {
                pageSyncCompleted(page = page, job = job)
            }
            job
        }
    }

    fun cancelPageRemoteSync(pageId: String) {
        synchronized(pageSyncJobs) {
            // Also bumps the generation, so a run that keeps going after cancel is treated as
            // stale.
            nextPageSyncGenerationLocked(pageId)
            pageSyncJobs.remove(pageId)?.cancel()
        }
    }

    private suspend fun cancelPageRemoteSyncAndAwait(pageId: String) {
        val job = synchronized(pageSyncJobs) {
            nextPageSyncGenerationLocked(pageId)
            pageSyncJobs.remove(pageId)?.also { it.cancel() }
        }
        // Suspends until the cancelled run has actually finished, not just been signalled.
        job?.join()
    }

    internal suspend fun cancelLocalDraftAndAwait(pageId: String, currentAccountId: String) {
        val key = localDraftJobKey(pageId, currentAccountId)
        val job = synchronized(localDraftJobs) {
            localDraftJobs.remove(key)?.also { it.cancel() }
        }
        job?.join()
        // Wait for any draft flush that is still in progress.
        localDraftFlushMutex.withLock { }
    }

    /**
     * Caller must hold the pageSyncJobs monitor. Example: no entry gives 1, the next call gives 2.
     */
    private fun nextPageSyncGenerationLocked(pageId: String): Long {
        val next = (pageSyncGenerations[pageId] ?: 0L) + 1L
        pageSyncGenerations[pageId] = next
        return next
    }

    internal fun isCurrentPageSyncGeneration(pageId: String, generation: Long): Boolean {
        return synchronized(pageSyncJobs) {
            // A generation only counts as current while a job for the page is still registered.
            pageSyncGenerations[pageId] == generation && pageSyncJobs.containsKey(pageId)
        }
    }

    fun close() {
        synchronized(pageSyncJobs) {
            pageSyncJobs.values.forEach(Job::cancel)
            pageSyncJobs.clear()
            // Clearing generations restarts numbering at 1 for every page.
            pageSyncGenerations.clear()
        }
        synchronized(localDraftJobs) {
            localDraftJobs.values.forEach(Job::cancel)
            localDraftJobs.clear()
        }
        backgroundSyncScope.cancel()
    }
}
