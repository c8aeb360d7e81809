package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows one part of the SharedJournalRepository class. This part covers syncing pending
// pages, saving and flushing local drafts, and scheduling or discarding draft work in the background.
// Members used here but declared in other parts of the class:
//   fun currentDraftSpaceId(): String?
//   suspend fun savePage(page: JournalPage, currentAccountId: String): JournalPage
//   fun requireDraftAccount(page: JournalPage, currentAccountId: String)
//   fun requireLocalDraftSpace(pageSpaceId: String?, currentSpaceId: String?)
//   fun resolveDraftOwnerAccountId(page: JournalPage, currentAccountId: String): String
//   suspend fun resolveCurrentSpaceId(session: NativeAuthSessionSnapshot): String?
//   suspend fun syncPendingDelete(page: JournalPage, currentAccountId: String): Boolean
//   suspend fun persistLocalPage(page: JournalPage): JournalPage
class SharedJournalRepository(
    private val localDraftDao: LocalDraftDao,
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val currentSpaceIdReader: () -> String?,
    private val deviceIdReader: () -> String,
    private val inflateEditorPageMedia: (JournalPage) -> JournalPage = { it },
    private val backgroundSyncScope: CoroutineScope,
) {
    private val localDraftJobs = mutableMapOf<String, Job>()
    private val localDraftFlushMutex = Mutex()

    suspend fun syncPendingPages(
        currentAccountId: String,
        authoritativeRemotePageIds: Set<String>,
    ): Int {
        // A blank account, a missing session or a session for another account returns 0 instead of
        // throwing.
        val normalizedAccountId = currentAccountId.trim()
        val session = currentSessionReader() ?: return 0
        if (normalizedAccountId.isEmpty() || session.accountId.trim() != normalizedAccountId) {
            return 0
        }
        val spaceId = resolveCurrentSpaceId(session)?.trim().orEmpty()
        if (spaceId.isEmpty()) return 0
        val pendingPages = withContext(Dispatchers.IO) {
            loadPendingPages(currentAccountId, spaceId, authoritativeRemotePageIds)
        }
        var synced = 0
        for (page in pendingPages) {
            val success = if (page.syncState == JournalSyncState.PENDING_DELETE) {
                syncPendingDelete(page, currentAccountId)
            } else {
                // A page counts as synced only when savePage reports SYNCED. Failed pages are left
                // for a later call.
                savePage(page, currentAccountId).syncState == JournalSyncState.SYNCED
            }
            if (success) synced += 1
        }
        return synced
    }

    suspend fun saveLocalDraft(page: JournalPage, currentAccountId: String): JournalPage {
        requireDraftAccount(page, currentAccountId)
        requireLocalDraftSpace(page.spaceId, currentDraftSpaceId())
        val ownerAccountId = resolveDraftOwnerAccountId(page, currentAccountId)
        // A blank owner falls back to the resolved draft owner.
        val explicitOwnerAccountId = page.ownerAccountId.trim().ifEmpty { ownerAccountId }
        // An explicit space wins over the current one. The result may still be null.
        val explicitSpaceId = page.spaceId?.trim()?.takeIf { it.isNotEmpty() }
            ?: currentSpaceIdReader()?.trim()?.takeIf { it.isNotEmpty() }
        // A page with no remote id has never been uploaded, so it becomes a pending create.
        val syncState = if (page.remotePageId.isNullOrBlank()) {
            JournalSyncState.PENDING_CREATE
        } else {
            JournalSyncState.PENDING_UPDATE
        }
        return persistLocalPage(
            page.copy(
                ownerAccountId = explicitOwnerAccountId,
                syncState = syncState,
                draftOwnerAccountId = ownerAccountId,
                spaceId = explicitSpaceId,
                accountId = currentAccountId.trim(),
            ),
        )
    }

    fun scheduleLocalDraftSave(
        page: JournalPage,
        currentAccountId: String,
        debounceMillis: Long = 700L,
    ): Job = enqueueLocalDraftSave(page, currentAccountId, debounceMillis.coerceAtLeast(0L))

    fun persistLocalDraftNow(page: JournalPage, currentAccountId: String): Job = synchronized(localDraftJobs) {
        val personKey = localDraftJobKey(page, currentAccountId)
        val previousJob = localDraftJobs.remove(personKey)?.also { it.cancel() }
        // UNDISPATCHED runs the body on the caller's thread up to its first suspension. Joining
        // the cancelled job first means two writes for the same account and page never overlap.
        val job = backgroundSyncScope.launch(start = CoroutineStart.UNDISPATCHED) {
            previousJob?.join()
            saveLocalDraft(page, currentAccountId)
        }
        localDraftJobs[personKey] = job
        // If the job has already finished, this runs at once, so a finished job is not left in the
        // map. The identity check stops an older job from removing the entry of the job that
        // replaced it.
        job.invokeOnCompletion {
            synchronized(localDraftJobs) {
                if (localDraftJobs[personKey] === job) {
                    localDraftJobs.remove(personKey)
                }
            }
        }
        job
    }

    suspend fun flushLocalDraft(page: JournalPage, currentAccountId: String): JournalPage {
        // The mutex serializes flushes. The join happens outside synchronized, because a blocking
        // lock cannot be held across a suspension.
        localDraftFlushMutex.withLock {
            val personKey = localDraftJobKey(page, currentAccountId)
            val job = synchronized(localDraftJobs) {
                localDraftJobs.remove(personKey)?.also { it.cancel() }
            }
            job?.join()
            return saveLocalDraft(page, currentAccountId)
        }
    }

    fun discardLocalDraft(page: JournalPage, currentAccountId: String): Job {
        val personKey = localDraftJobKey(page, currentAccountId)
        return synchronized(localDraftJobs) {
            val previousJob = localDraftJobs.remove(personKey)?.also { it.cancel() }
            val job = backgroundSyncScope.launch(start = CoroutineStart.UNDISPATCHED) {
                previousJob?.join()
                val normalizedAccountId = currentAccountId.trim()
                val session = currentSessionReader()
                    ?: throw IllegalStateException("当前没有可复用的 native 登录态，请重新登录后再保存手记。")
                require(page.accountId.isBlank() || page.accountId.trim() == normalizedAccountId) {
                    "当前手记草稿不属于这个 native 登录态，不能用当前账号保存。"
                }
                // The space id is only checked here, not used. Without an active space the job
                // fails before anything is deleted.
                resolveCurrentSpaceId(session)
                    ?: throw IllegalStateException("当前还没有 active space，不能保存手记草稿。")
                withContext(Dispatchers.IO) {
                    localDraftDao.deleteJournalPageById(page.id)
                }
            }
            localDraftJobs[personKey] = job
            job.invokeOnCompletion {
                synchronized(localDraftJobs) {
                    if (localDraftJobs[personKey] === job) {
                        localDraftJobs.remove(personKey)
                    }
                }
            }
            job
        }
    }

    fun discardEditorDraft(page: JournalPage, currentAccountId: String): Job = backgroundSyncScope.launch(
        start = CoroutineStart.UNDISPATCHED,
    ) {
        withContext(Dispatchers.IO) {
            val normalizedAccountId = page.accountId.trim()
                .ifEmpty { currentAccountId.trim() }
            // A page that has a remote copy and a stored snapshot is restored to that snapshot.
            // Any other page is deleted.
            if (!page.remotePageId.isNullOrBlank()) {
                val restoredSnapshot = localDraftDao.loadJournalPageSnapshot(
                    pageId = page.id,
                    accountId = normalizedAccountId,
                    spaceId = currentDraftSpaceId().orEmpty(),
                )
                if (restoredSnapshot != null) {
                    localDraftDao.upsertJournalPage(restoredSnapshot.page.toPendingEntity())
                    localDraftDao.insertJournalTagCrossRefs(restoredSnapshot.page.toCrossRefEntities())
                    return@withContext
                }
            }
            localDraftDao.deleteJournalPageById(page.id)
        }
    }
    private fun enqueueLocalDraftSave(
        page: JournalPage,
        currentAccountId: String,
        debounceMillis: Long,
    ): Job {
        val personKey = localDraftJobKey(page, currentAccountId)
        return synchronized(localDraftJobs) {
            // The earlier save is cancelled but not awaited. Each call restarts the debounce: with
            // 700 ms, calls at 0 and 500 ms give one save at about 1200 ms.
            localDraftJobs.remove(personKey)?.cancel()
            val job = backgroundSyncScope.launch(start = CoroutineStart.UNDISPATCHED) {
                if (debounceMillis > 0L) {
                    delay(debounceMillis)
                }
                saveLocalDraft(page, currentAccountId)
            }
            localDraftJobs[personKey] = job
            job.invokeOnCompletion {
                synchronized(localDraftJobs) {
                    if (localDraftJobs[personKey] === job) {
                        localDraftJobs.remove(personKey)
                    }
                }
            }
            job
        }
    }

    private fun localDraftJobKey(page: JournalPage, currentAccountId: String): String =
        localDraftJobKey(pageId = page.id, currentAccountId = currentAccountId)

    // The key is the trimmed account, a NUL separator, then the untrimmed page id. The separator
    // keeps the account and page parts from running together, so each pair gives its own key.
    private fun localDraftJobKey(pageId: String, currentAccountId: String): String =
        "${currentAccountId.trim()}\u0000${pageId}"

}
