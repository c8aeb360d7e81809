/*
 * Keeps a relationship journal's pages in step between a local page cache and a remote page API
 * for the signed-in account and its active space. Loading reads the cache, pushes pending local
 * work and merges remote pages over it, and falls back to cached pages marked stale when the
 * remote side fails. Draft edits are written locally by debounced or immediate background jobs
 * keyed by account and page, while remote creates, patches and deletes run inside a
 * session-refresh wrapper and mark the page as a sync error or pending delete when they fail. A
 * coroutine mutex serialises read-modify-write access to the cache, and per-page generation
 * counters let a superseded remote sync find out it is no longer current. Top-level helpers read
 * picked media through the content resolver up to a 24 MiB cap, upload bytes with an HTTP PUT, and
 * parse lenient JSON values.
 */
package com.pelvania.mobile.handbook.journal

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsCompatOkHttpClient
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.debug.NativeDebugMockBackend
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Session, active space and clock arrive as lambdas that are called again on each operation, so
 * every call sees the login and space of that moment rather than values fixed at construction. The
 * defaults return null or do nothing.
 */
class SharedJournalRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot? = { null },
    private val apiClient: NativeAuthApiClient,
    internal val localCache: PageRepository,
    internal val runtimeConfigProvider: RuntimeConfigProvider = com.pelvania.mobile.pelvaniaRuntimeConfigProvider(),
    private val currentTimeProvider: () -> Long = { System.currentTimeMillis() },
    private val applicationContext: Context? = null,
    private val currentSpaceIdReader: () -> String? = { null },
    remoteApi: JournalRemoteApi? = null,
    private val appMirrorStoreProvider: (() -> AppMirrorStore)? = null,
) {
    // An injected remoteApi takes precedence; only when it is null is a NativeJournalRemoteApi
    // built over apiClient.
    internal val backend: JournalRemoteApi = remoteApi ?: NativeJournalRemoteApi(apiClient)
    // Because of the SupervisorJob, one failing background job does not cancel its siblings or the
    // scope; close() cancels the whole scope.
    private val backgroundSyncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Holds at most one remote-sync job per page id. Synchronising on this map also guards
    // pageSyncGenerations, so both change together.
    internal val pageSyncJobs = mutableMapOf<String, Job>()
    // Bumped on every schedule and every cancel of a page's sync, so a running job can ask
    // isCurrentPageSyncGeneration whether it is still the newest one for its page.
    private val pageSyncGenerations = mutableMapOf<String, Long>()

    // Keyed by localDraftJobKey, meaning the trimmed account plus the page id, and guarded by
    // synchronising on the map itself. A completion handler removes an entry only while it still
    // points at the finished job.
    internal val localDraftJobs = mutableMapOf<String, Job>()
    // Serialises read-modify-write sequences on localCache. A coroutine Mutex is not reentrant, so
    // code already holding it must not call persistLocalPage, persistRemoteAcknowledgement or
    // mergeRemotePagesIntoLocalCache, or it suspends forever.
    internal val localWriteMutex = Mutex()
    // flushLocalDraft holds this across its cancel, join and save. cancelLocalDraftAndAwait takes
    // and releases it only to wait for such a flush to end.
    internal val localDraftFlushMutex = Mutex()
    // Unknown keys in remote content are skipped instead of failing the decode. With explicitNulls
    // off, null properties are left out when encoding, and missing nullable fields decode as null.
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    // Builds the page list in one of three ways inside a session. If pending local work exists, it
    // syncs and then returns the cache filtered to the space. If a space is known and nothing is
    // pending, it delegates to loadSnapshotBody. Otherwise it returns this account's cached
    // drafts. Any non-cancellation failure falls back to cached pages marked stale, but only while
    // account and space are unchanged.
    suspend fun loadSnapshot(): SharedJournalSnapshot {
        // Captured before the session call so that the catch block still has an account and space
        // to compare with when the failure happens before the session lambda runs. Blank values
        // become null.
        val initialAccountId = currentSessionReader()?.accountId?.trim().orEmpty().ifEmpty { null }
        val initialSpaceId = currentSpaceIdReader()?.trim().orEmpty().ifEmpty { null }
        // These stay null unless the session lambda actually ran. The catch block uses that to
        // tell whether the scope was confirmed by a live session.
        var observedAccountId: String? = null
        var observedSpaceId: String? = null
        try {
            return withJournalSession("请先登录后再查看手记。") { session ->
                observedAccountId = session.accountId.trim().ifEmpty { null }
                // Read again inside the session because the active space may have changed since
                // initialSpaceId was taken.
                observedSpaceId = currentSpaceIdReader()?.trim().orEmpty().ifEmpty { null }
                val cached = localCache.latestPages()
                // With && binding tighter than ||, a page counts when it is neither SYNCED nor
                // PENDING_DELETE and is either unclaimed (blank cache account) while looking
                // owned, or cached by this account, or already in the observed space. For example,
                // a PENDING_UPDATE page in the observed space triggers a sync even if another
                // account cached it.
                val needsRemoteSync = observedSpaceId != null && cached.any { page ->
                    page.syncState != JournalSyncState.SYNCED &&
                        page.syncState != JournalSyncState.PENDING_DELETE &&
                            page.cacheAccountId.trim().isBlank() &&
                            (
                                isPossibleUnclaimedAccountScopedPendingPage(page) ||
                                    isPossibleUnclaimedAccountScopedLocalDraftPage(page)
                                ) ||
                        (
                            (
                                page.syncState != JournalSyncState.SYNCED &&
                                    page.syncState != JournalSyncState.PENDING_DELETE
                                ) &&
                                (
                                    page.cacheAccountId == session.accountId ||
                                        page.spaceId == observedSpaceId
                                    )
                        )
                }
                // Pushes pending pages and merges remote ones first, so the list built below
                // already reflects the server.
                if (needsRemoteSync) {
                    val synced = syncLocalCache(session)
                    // The captured var cannot be smart-cast inside this lambda. It is non-null
                    // here because needsRemoteSync requires it.
                    val spaceId = requireNotNull(observedSpaceId)
                    // Keeps pages in the space with no pending local delete that are SYNCED, were
                    // already in the pre-sync cache, or are not unclaimed pages owned by someone
                    // else.
                    val syncedPages = synced
                        .filter { it.isInSpace(spaceId) }
                        .filter { page ->
                            // 远端快照可能早于本地 pending delete 生效；删除未确认前不能让旧页面复活。
                            !hasPendingLocalDelete(page) &&
                                (
                                    page.syncState == JournalSyncState.SYNCED ||
                                        cached.any { local -> local.id == page.id } ||
                                        !isUnclaimedLocalFallbackPage(page, session)
                                    )
                        }
                    // When this list is empty the code falls through. Because needsRemoteSync is
                    // true, the next branch is skipped and the cache-only list below is returned.
                    if (syncedPages.isNotEmpty()) {
                        return@withJournalSession createSharedJournalSnapshot(
                            pages = syncedPages,
                            accountId = session.accountId,
                            isSynced = true,
                        )
                    }
                }
                // With a space known and nothing to push, the list is the space's remote pages merged with this account's
                // pending ones; the account and space it proves (else those observed) are what the cache fallback below checks.
                if (observedSpaceId != null && !needsRemoteSync) {
                    // These refs act as out-parameters that loadSnapshotBody can fill. The finally
                    // block copies them back even when the call throws, so the catch below checks
                    // the proven scope.
                    val provenAccountId = Ref.ObjectRef<String?>()
                    val provenSpaceId = Ref.ObjectRef<String?>()
                    try {
                        return@withJournalSession loadSnapshotBody(session, provenAccountId, provenSpaceId)
                    } finally {
                        // An id that was not proven leaves the earlier observed value in place.
                        observedAccountId = provenAccountId.element ?: observedAccountId
                        observedSpaceId = provenSpaceId.element ?: observedSpaceId
                    }
                }
                // The session account id is used untrimmed here, while cacheAccountId is trimmed
                // below. Those comparisons match only when the session id has no surrounding
                // whitespace.
                val base = session.accountId
                // Synced pages that this account cached with a server id in the observed space.
                // They are removed from the result below.
                val localDraftOwnedPages = cached.filter { page ->
                    val trimmedCacheAccountId = page.cacheAccountId.trim()
                    val trimmedSpaceId = observedSpaceId
                    page.syncState == JournalSyncState.SYNCED &&
                        trimmedCacheAccountId == base &&
                        trimmedSpaceId != null &&
                        !page.remotePageId.isNullOrBlank() &&
                        page.isInSpace(trimmedSpaceId)
                }
                // Keeps this account's local drafts in the observed space, or in any space when
                // none is known, minus the synced pages above and minus anything deleted or
                // pending deletion.
                val pages = cached
                    .filter { page ->
                        localDraftOwnedPages.none { synced -> synced.id == page.id } &&
                        isLocalDraftOwnedBy(page, base) &&
                        observedSpaceId.let { spaceId -> spaceId == null || page.isInSpace(spaceId) }
                    }
                    .map { page ->
                        val isSyncedFallback = page.syncState == JournalSyncState.SYNCED
                        // A synced fallback page keeps a blank owner blank. Any other page takes
                        // the session account as its owner wherever its owner is blank.
                        val fallbackOwnerAccountId = if (isSyncedFallback) {
                            ""
                        } else {
                            base
                        }
                        normalizePageOwnership(
                            page,
                            fallbackOwnerAccountId = fallbackOwnerAccountId,
                        )
                    }
                .filter { page ->
                    page.syncState != JournalSyncState.PENDING_DELETE && !hasPendingLocalDelete(page)
                }
                // Reported as not stale even though this list comes only from the cache.
                SharedJournalSnapshot(
                    currentAccountId = base,
                    pages = pages,
                    isStale = false,
                )
            }
        } catch (exception: Exception) {
            // Cancellation is rethrown so that a cancelled load never turns into a cached
            // snapshot.
            if (exception is CancellationException) throw exception
            // 加载失败时，仅当账号和空间未变化时回退到本机缓存中属于该账号和空间的手记。
            val accountId = observedAccountId ?: initialAccountId ?: throw exception
            val currentAccountId = currentSessionReader()?.accountId?.trim()
            // If the user logged out or switched account during the load, the original error
            // surfaces instead of another account's cache.
            if ((currentAccountId ?: "") != accountId) throw exception
            val spaceId = observedSpaceId ?: initialSpaceId ?: throw exception
            // Without a session-confirmed account, the scope counts as verified only if the cache
            // already holds a page of that account in that space. The cache is read under the
            // write lock on the IO dispatcher.
            val scopeWasVerified = observedAccountId != null || localWriteMutex.withLock {
                withContext(Dispatchers.IO) {
                    localCache.latestPages().any { page ->
                        page.cacheAccountId.trim() == accountId && page.isInSpace(spaceId)
                    }
                }
            }
            if (!scopeWasVerified) throw exception
            // The active space is read again and must still equal the space being served.
            val currentSpaceId = currentSpaceIdReader()?.trim()
            if ((currentSpaceId ?: "") != spaceId) throw exception
            if (accountId.isEmpty()) throw exception
            // The fallback list holds synced server pages this account cached in the space plus
            // its local drafts there, read under the write lock.
            val cachedPages = localWriteMutex.withLock {
                val latestLocalPages = withContext(Dispatchers.IO) { localCache.latestPages() }
                latestLocalPages.filter { page ->
                    (
                        page.syncState == JournalSyncState.SYNCED &&
                            page.cacheAccountId.trim() == accountId &&
                            !page.remotePageId.isNullOrBlank() &&
                            page.isInSpace(spaceId)
                        ) ||
                        (isLocalDraftOwnedBy(page, accountId) && page.isInSpace(spaceId))
                }
            }
            // An empty fallback rethrows the original error rather than returning an empty stale
            // list.
            if (accountId.isEmpty() || cachedPages.isEmpty()) throw exception
            val pages = cachedPages
                .filter { page -> page.syncState != JournalSyncState.PENDING_DELETE }
                .map { page ->
                    normalizePageOwnership(
                        page,
                        fallbackOwnerAccountId = if (page.syncState == JournalSyncState.SYNCED) "" else accountId,
                    )
                }
            // The third argument marks the snapshot stale.
            return SharedJournalSnapshot(accountId, pages, true)
        }
    }

    // Replaces this account's slice of the cache for one space with the remote pages merged with
    // local pending edits. It runs entirely under localWriteMutex, so no other write in this
    // repository interleaves between its reads and its replaceAll.
    internal suspend fun mergeRemotePagesIntoLocalCache(
        remotePages: List<JournalPage>,
        session: NativeAuthSessionSnapshot,
        currentSpaceId: String,
    ): SharedJournalSnapshot = localWriteMutex.withLock {
        val localPages = withContext(Dispatchers.IO) { localCache.latestPages() }
        // The account's drafts in this space. Pages of other accounts and spaces are left
        // untouched by the replacement below.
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
        withContext(Dispatchers.IO) { deleteStalePages(staleSyncedPages) }

        // Pending creates and updates for this account. Each one is merged onto the remote page it
        // represents; pending deletes are handled separately.
        val pendingPages = localSpacePages.pendingPagesOwnedBy(session.accountId)
            .filter { it.syncState != JournalSyncState.PENDING_DELETE }
        val pendingDeletes = localSpacePages.filter { it.syncState == JournalSyncState.PENDING_DELETE }
        // Remote pages the user has deleted locally stay hidden until the deletion is synced.
        val visibleRemotePages = remotePages.filter { remotePage ->
            pendingDeletes.none { pendingDelete -> pagesRepresentSame(pendingDelete, remotePage) }
        }
        // For example, a local PENDING_UPDATE page with remotePageId r1 merges onto remote page
        // r1. A remote page with no pending counterpart is kept as the server sent it.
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
        // distinctBy keeps the first occurrence, so a merged remote page wins over a local-only
        // page with the same id.
        val mergedPages = (mergedRemotePages + localOnlyPages).distinctBy(JournalPage::id)
        // The cache is read again after deleteStalePages, so the stale deletions hold. The
        // replacement keeps every page outside this account and space, then appends the merged
        // pages and the still-pending deletes.
        withContext(Dispatchers.IO) {
            localCache.replaceAll(
                localCache.latestPages().filterNot { page ->
                    page.isLocalDraftOwnedBy(session.accountId) && page.isInSpace(currentSpaceId)
                } + mergedPages + pendingDeletes
            )
        }

        // Collects both the id and the remotePageId of every remote page, trimmed with blanks
        // dropped. syncPendingPages passes this set to shouldSyncPendingJournalPage to decide
        // which pending pages still have a server counterpart.
        SharedJournalSnapshot(
            session.accountId,
            mergedPages,
            remotePageIds = remotePages
                .flatMap { page -> listOfNotNull(page.id, page.remotePageId) }
                .map(String::trim)
                .filter(String::isNotEmpty)
                .toSet(),
            remotePageIdsAreAuthoritative = true,
        )
    }

    // Whitespace-only space ids count as none.
    fun currentDraftSpaceId(): String? = currentSpaceIdReader()?.trim()?.takeIf(String::isNotEmpty)

    // The explicit space is used first, then the current draft space; with neither, the result is
    // empty. A blank account also gives an empty list, and the cache read runs on the IO
    // dispatcher.
    suspend fun loadLocalContentPageIds(
        currentAccountId: String,
        relationshipSpaceId: String? = null,
    ): List<String> {
        val owner = currentAccountId.trim()
        val spaceId = relationshipSpaceId?.trim()?.takeIf(String::isNotEmpty)
            ?: currentDraftSpaceId()
            ?: return emptyList()
        if (owner.isEmpty()) return emptyList()
        return withContext(Dispatchers.IO) {
            loadLocalContentPageIds(normalizedSpaceId = spaceId, normalizedAccountId = owner)
        }
    }

    // Returns null without touching the network when nobody is signed in. Otherwise the local
    // active space wins over the backend's answer.
    suspend fun resolveDraftSpaceId(): String? {
        currentSessionReader() ?: return null
        return withJournalSession("请先登录后再上传手记页图片。") { session ->
            currentDraftSpaceId() ?: resolveCurrentSpaceId(session)
        }
    }

    // Pushes this account's pending pages one at a time and returns how many succeeded. It returns
    // 0 when there is no session, when the account is blank or does not match the session, or when
    // the backend reports no current space.
    suspend fun syncPendingPages(
        currentAccountId: String,
        authoritativeRemotePageIds: Set<String>?,
    ): Int {
        val normalizedAccountId = currentAccountId.trim()
        val session = currentSessionReader() ?: return 0
        if (normalizedAccountId.isEmpty() || session.accountId.trim() != normalizedAccountId) {
            return 0
        }
        // Uses the backend's view of the active space, not the local reader, so pages are only
        // pushed to a space the server confirms.
        val spaceId = resolveCurrentSpaceId(session)?.trim().orEmpty()
        if (spaceId.isEmpty()) return 0
        val pendingPages = withContext(Dispatchers.IO) {
            pendingPagesForSync(currentAccountId, spaceId, authoritativeRemotePageIds)
        }
        var synced = 0
        for (page in pendingPages) {
            // Pending deletes go through syncPendingDelete; everything else goes through savePage
            // and counts only when it comes back SYNCED. An ownership check that throws inside
            // either path aborts the loop.
            val success = if (page.syncState == JournalSyncState.PENDING_DELETE) {
                syncPendingDelete(page, currentAccountId)
            } else {
                savePage(page, currentAccountId).syncState == JournalSyncState.SYNCED
            }
            if (success) synced += 1
        }
        return synced
    }

    // Validates the account and space, then writes the page locally as PENDING_CREATE or
    // PENDING_UPDATE. It never calls the network, and it returns the page exactly as stored.
    suspend fun saveLocalDraft(page: JournalPage, currentAccountId: String): JournalPage {
        requireDraftAccount(page, currentAccountId)
        requireLocalDraftSpace(page.spaceId, currentDraftSpaceId())
        val ownerAccountId = resolveDraftOwnerAccountId(page, currentAccountId)
        // An existing page owner is kept, while the editing account becomes the draft owner. For
        // example, account B editing a remote page owned by A stores ownerAccountId A and
        // draftOwnerAccountId B.
        val explicitOwnerAccountId = page.ownerAccountId.trim().ifEmpty { ownerAccountId }
        // Falls back to the active space when the page has none. The result may still be null if
        // no space is active.
        val explicitSpaceId = page.spaceId?.trim()?.takeIf { it.isNotEmpty() }
            ?: currentSpaceIdReader()?.trim()?.takeIf { it.isNotEmpty() }
        // The state depends only on whether a remote id exists, so a page previously marked
        // PENDING_DELETE becomes PENDING_UPDATE again.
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
                cacheAccountId = currentAccountId.trim(),
            ),
        )
    }

    // A negative debounce is clamped to 0, which starts the save without waiting.
    fun scheduleLocalDraftSave(
        page: JournalPage,
        currentAccountId: String,
        debounceMillis: Long = 700L,
    ): Job = enqueueLocalDraftSave(page, currentAccountId, debounceMillis.coerceAtLeast(0L))

    // Replaces any queued save for the same account and page. The new job joins the cancelled one
    // before saving, so two saves for the key never overlap. UNDISPATCHED makes the job start on
    // the calling thread and run until its first suspension.
    fun persistLocalDraftNow(page: JournalPage, currentAccountId: String): Job = synchronized(localDraftJobs) {
        val jobKey = localDraftJobKey(page, currentAccountId)
        val previousJob = localDraftJobs.remove(jobKey)?.also { it.cancel() }
        val job = backgroundSyncScope.launch(start = CoroutineStart.UNDISPATCHED) {
            previousJob?.join()
            saveLocalDraft(page, currentAccountId)
        }
        localDraftJobs[jobKey] = job
        // The entry is removed only while it still holds this job, so a newer job registered under
        // the same key is not dropped.
        job.invokeOnCompletion {
            synchronized(localDraftJobs) {
                if (localDraftJobs[jobKey] === job) {
                    localDraftJobs.remove(jobKey)
                }
            }
        }
        job
    }

    // Cancels and waits for any queued save, then saves synchronously and returns the stored page.
    // Holding the flush mutex throughout lets cancelLocalDraftAndAwait wait for this flush.
    suspend fun flushLocalDraft(page: JournalPage, currentAccountId: String): JournalPage {
        localDraftFlushMutex.withLock {
            val jobKey = localDraftJobKey(page, currentAccountId)
            val job = synchronized(localDraftJobs) {
                localDraftJobs.remove(jobKey)?.also { it.cancel() }
            }
            job?.join()
            return saveLocalDraft(page, currentAccountId)
        }
    }

    // Deletes the cached draft in the background after confirming a session, a matching cache
    // account and an active remote space. If any check throws, the job fails and the cache is left
    // untouched.
    fun discardLocalDraft(page: JournalPage, currentAccountId: String): Job {
        val jobKey = localDraftJobKey(page, currentAccountId)
        return synchronized(localDraftJobs) {
            val previousJob = localDraftJobs.remove(jobKey)?.also { it.cancel() }
            val job = backgroundSyncScope.launch(start = CoroutineStart.UNDISPATCHED) {
                previousJob?.join()
                val normalizedAccountId = currentAccountId.trim()
                val session = currentSessionReader()
                    ?: throw IllegalStateException("当前没有可复用的 native 登录态，请重新登录后再保存手记。")
                require(page.cacheAccountId.isBlank() || page.cacheAccountId.trim() == normalizedAccountId) {
                    "当前手记草稿不属于这个 native 登录态，不能用当前账号保存。"
                }
                // Only a non-null answer matters here; the space id itself is not used.
                resolveCurrentSpaceId(session)
                    ?: throw IllegalStateException("当前还没有 active space，不能保存手记草稿。")
                localWriteMutex.withLock {
                    withContext(Dispatchers.IO) { localCache.deletePage(page.id) }
                }
            }
            localDraftJobs[jobKey] = job
            job.invokeOnCompletion {
                synchronized(localDraftJobs) {
                    if (localDraftJobs[jobKey] === job) {
                        localDraftJobs.remove(jobKey)
                    }
                }
            }
            job
        }
    }

    // Waits for queued and flushing draft saves first, so none of them can rewrite the page
    // afterwards. A page with a remote id is then restored from its stored snapshot when one
    // exists; otherwise the cached page is deleted.
    fun discardEditorDraft(page: JournalPage, currentAccountId: String): Job = backgroundSyncScope.launch(
        start = CoroutineStart.UNDISPATCHED,
    ) {
        cancelLocalDraftAndAwait(page.id, currentAccountId)
        withContext(Dispatchers.IO) {
            // The page's own cache account is preferred over the caller's account for the snapshot
            // lookup.
            val normalizedAccountId = page.cacheAccountId.trim()
                .ifEmpty { currentAccountId.trim() }
            if (!page.remotePageId.isNullOrBlank()) {
                val restoredSnapshot = localCache.loadPageSnapshot(
                    pageId = page.id,
                    accountId = normalizedAccountId,
                    spaceId = currentDraftSpaceId().orEmpty(),
                )
                if (restoredSnapshot != null) {
                    localCache.save(restoredSnapshot)
                    return@withContext
                }
            }
            localCache.deletePage(page.id)
        }
    }
    // Unlike persistLocalDraftNow, this only cancels the previous job and does not wait for it.
    // Calls arriving within the debounce window cancel each other's delay. For example, three
    // calls 200 ms apart with a 700 ms debounce save only the third, 700 ms after it was made.
    private fun enqueueLocalDraftSave(
        page: JournalPage,
        currentAccountId: String,
        debounceMillis: Long,
    ): Job {
        val jobKey = localDraftJobKey(page, currentAccountId)
        return synchronized(localDraftJobs) {
            localDraftJobs.remove(jobKey)?.cancel()
            val job = backgroundSyncScope.launch(start = CoroutineStart.UNDISPATCHED) {
                if (debounceMillis > 0L) {
                    delay(debounceMillis)
                }
                saveLocalDraft(page, currentAccountId)
            }
            localDraftJobs[jobKey] = job
            job.invokeOnCompletion {
                synchronized(localDraftJobs) {
                    if (localDraftJobs[jobKey] === job) {
                        localDraftJobs.remove(jobKey)
                    }
                }
            }
            job
        }
    }

    private fun localDraftJobKey(page: JournalPage, currentAccountId: String): String =
        localDraftJobKey(pageId = page.id, currentAccountId = currentAccountId)

    // The NUL separator keeps pairs such as account "ab" with page "c" apart from account "a" with
    // page "bc".
    private fun localDraftJobKey(pageId: String, currentAccountId: String): String =
        "${currentAccountId.trim()}\u0000${pageId}"

    // Ineligible pages are saved only as local drafts. Eligible pages are first stored locally as
    // pending, so the edit survives a failure, then pushed inside a session. Any non-cancellation
    // error marks the stored page as a sync error and returns that result.
    suspend fun savePage(page: JournalPage, currentAccountId: String): JournalPage {
        requireDraftAccount(page, currentAccountId)
        if (!isJournalPageEligibleForRemoteSync(page)) {
            return saveLocalDraft(page, currentAccountId)
        }
        // The draft owner comes from the current account when it is non-blank; see
        // resolveDraftOwnerAccountId for the fallbacks.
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
            ),
        )
        // Starts as the locally stored page. The catch block marks whatever page the ref holds
        // when the remote step fails.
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
            // Cancellation propagates without marking the page as a sync error.
            if (error is CancellationException) {
                throw error
            }
            // Remote save failed: fall back to the latest locally stored page.
            localWriteMutex.withLock {
                // markSyncErrorIfCurrent runs under the write lock, so it cannot interleave with
                // another cache write in this repository.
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
    ): JournalPage = savePageRemote(sessionSnapshot, currentAccountId, localPage, returnedPage, page, ownerAccountId)

    private suspend fun savePageLocalFallback(
        returnedPage: Ref.ObjectRef<JournalPage>,
    ): JournalPage = localCache.markSyncErrorIfCurrent(returnedPage.element)

    // Ineligible pages cancel any running sync and get back a job whose empty body has already
    // completed. Otherwise the method bumps the page's generation, cancels the previous job and
    // registers a new one. The new job is dispatched normally rather than started undispatched.
    fun schedulePageRemoteSync(
        page: JournalPage,
        currentAccountId: String,
        onSuccess: (JournalPage) -> Unit = {},
    ): Job {
        if (!isJournalPageEligibleForRemoteSync(page)) {
            cancelPageRemoteSync(pageId = page.id)
            return backgroundSyncScope.launch(start = CoroutineStart.UNDISPATCHED) {
            }
        }

        return synchronized(pageSyncJobs) {
            // The generation is bumped under the same lock as the job swap, so the cancelled job
            // can no longer pass isCurrentPageSyncGeneration.
            val generation = nextPageSyncGenerationLocked(page.id)
            val previousJob = pageSyncJobs.remove(page.id)?.also { it.cancel() }
            val job = backgroundSyncScope.launch {
                // Let the cancelled previous sync of this page finish before starting a new one.
                runPageRemoteSync(previousJob, page = page, generation = generation, currentAccountId = currentAccountId, onSuccess = onSuccess)
            }
            pageSyncJobs[page.id] = job
            job.invokeOnCompletion(pageSyncJobRemover(page = page, nextJob = job))
            job
        }
    }

    // Fire-and-forget cancel. The bumped generation and the removed entry both mark any job still
    // running as outdated.
    fun cancelPageRemoteSync(pageId: String) {
        synchronized(pageSyncJobs) {
            nextPageSyncGenerationLocked(pageId)
            pageSyncJobs.remove(pageId)?.cancel()
        }
    }

    // The job is removed under the lock, but joined outside it, because suspending inside
    // synchronized is not allowed.
    private suspend fun cancelPageRemoteSyncAndAwait(pageId: String) {
        val job = synchronized(pageSyncJobs) {
            nextPageSyncGenerationLocked(pageId)
            pageSyncJobs.remove(pageId)?.also { it.cancel() }
        }
        job?.join()
    }

    // Waits for three things in order: the queued draft job is cancelled and joined, then the
    // flush mutex is taken and released at once, so any flush still in progress has finished when
    // this returns.
    internal suspend fun cancelLocalDraftAndAwait(pageId: String, currentAccountId: String) {
        val key = localDraftJobKey(pageId, currentAccountId)
        val job = synchronized(localDraftJobs) {
            localDraftJobs.remove(key)?.also { it.cancel() }
        }
        job?.join()
        // Wait for any draft flush that is still in progress.
        localDraftFlushMutex.withLock { }
    }

    // The caller must hold the pageSyncJobs lock, which every caller shown does. For example, the
    // first schedule of a page yields 1 and a later cancel yields 2.
    private fun nextPageSyncGenerationLocked(pageId: String): Long {
        val next = (pageSyncGenerations[pageId] ?: 0L) + 1L
        pageSyncGenerations[pageId] = next
        return next
    }

    // Both conditions must hold: the generation still matches, and a job is still registered for
    // the page. After cancel or close the map entry is gone, so this returns false.
    internal fun isCurrentPageSyncGeneration(pageId: String, generation: Long): Boolean {
        return synchronized(pageSyncJobs) {
            pageSyncGenerations[pageId] == generation && pageSyncJobs.containsKey(pageId)
        }
    }

    // Cancels every tracked job, clears the generations, and then cancels the scope that all
    // background work runs in.
    fun close() {
        synchronized(pageSyncJobs) {
            pageSyncJobs.values.forEach(Job::cancel)
            pageSyncJobs.clear()
            pageSyncGenerations.clear()
        }
        synchronized(localDraftJobs) {
            localDraftJobs.values.forEach(Job::cancel)
            localDraftJobs.clear()
        }
        backgroundSyncScope.cancel()
    }

    // Stops remote syncs and draft saves first, so neither can write the page back after deletion.
    // A page that never reached the server is removed locally only. A server page is marked
    // PENDING_DELETE, then deleted remotely; a failure returns DELETED_PENDING and leaves the mark
    // for syncPendingPages.
    suspend fun deletePage(page: JournalPage, currentAccountId: String): JournalDeleteResult {
        cancelPageRemoteSyncAndAwait(page.id)
        cancelLocalDraftAndAwait(page.id, currentAccountId)
        val remotePage = localWriteMutex.withLock {
            withContext(Dispatchers.IO) {
                localCache.latestPages().firstOrNull { it.id == page.id }
            }
        }
        // The cached copy, read under the write lock, is preferred over the caller's possibly
        // older page for the ownership checks.
        val latestPage = remotePage ?: page
        requireCacheAccount(latestPage, currentAccountId)
        require(latestPage.canDeleteBy(currentAccountId)) {
            "手记页不属于当前账号，已阻止删除。"
        }
        val remotePageId = latestPage.remotePageId
        if (remotePageId.isNullOrBlank()) {
            // The page never reached the server, so only the local copy has to go.
            val deleted = localWriteMutex.withLock {
                withContext(Dispatchers.IO, DeletePageLocally(this, latestPage))
            }
            // A false result from the local delete throws instead of reporting success.
            require(deleted) { "手记页本地删除失败，请稍后重试。" }
            // DELETED_SYNCED is returned here even though no server call was made.
            return JournalDeleteResult.DELETED_SYNCED
        }
        val normalizedAccount = currentAccountId.trim()
        require(normalizedAccount.isNotEmpty()) { "请先登录后再删除手记页。" }
        val pendingPage = latestPage.copy(
            syncState = JournalSyncState.PENDING_DELETE,
            cacheAccountId = normalizedAccount,
        )
        // The mark is persisted before the network call, so a crash or failure still leaves a
        // pending delete to retry.
        persistLocalPage(pendingPage)
        // A failed remote delete leaves the page marked as pending deletion.
        return try {
            withJournalSession("请先登录后再删除手记页。", DeletePageAction(this, currentAccountId, latestPage))
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            JournalDeleteResult.DELETED_PENDING
        }
    }

    // Uploads only image and video elements that have no mediaKey yet, one at a time, and returns
    // a copy with keys, MIME types and names filled in. The first failure throws; nothing is
    // persisted here, so the caller keeps the original page.
    internal suspend fun preparePageForRemote(
        page: JournalPage,
        session: NativeAuthSessionSnapshot,
    ): JournalPage {
        val mediaElements = page.elements.filter { element ->
            when (element) {
                is PageElement.ImageElement -> element.mediaKey.isNullOrBlank()
                is PageElement.VideoElement -> element.mediaKey.isNullOrBlank()
                else -> false
            }
        }
        if (mediaElements.isEmpty()) {
            return page
        }
        // The application context is needed to read the media through its content resolver.
        val context = applicationContext ?: throw IllegalStateException("手记图片还未上传，当前环境无法继续同步。")
        var nextPage = page
        mediaElements.forEach { element ->
            val ref = when (element) {
                is PageElement.ImageElement -> element.uri
                is PageElement.VideoElement -> element.uri
                else -> ""
            }.trim()
            require(ref.isNotEmpty()) { "手记媒体缺少本地来源，已保留本机内容。" }
            val media = readJournalMedia(context, Uri.parse(ref))
            val upload = uploadJournalMedia(
                session = session,
                media = media,
                context = context,
                spaceId = page.spaceId,
            )
            val updatedElement = when (element) {
                is PageElement.ImageElement -> element.copy(
                    uri = ref,
                    mediaKey = upload.mediaKey,
                    mimeType = media.mimeType,
                    fileName = media.fileName,
                )
                is PageElement.VideoElement -> element.copy(
                    uri = ref,
                    mediaKey = upload.mediaKey,
                    mimeType = media.mimeType,
                    fileName = media.fileName,
                )
                else -> element
            }
            // Elements are replaced by id, so the order of other elements on the page is kept.
            nextPage = nextPage.copy(
                elements = nextPage.elements.map { current ->
                    if (current.id == updatedElement.id) updatedElement else current
                },
            )
        }
        return nextPage
    }

    // requireRemoteSpace demands that the page's space equal the backend's current space. The
    // method then creates an upload intent, uploads the bytes on the IO dispatcher and marks the
    // upload complete, in that order. The intent's mediaKey is what preparePageForRemote stores on
    // the element.
    internal suspend fun uploadJournalMedia(
        session: NativeAuthSessionSnapshot,
        media: JournalMedia,
        context: Context,
        spaceId: String?,
    ): JournalMediaUploadIntent {
        val currentSpace = resolveCurrentSpaceId(session)
        val remoteSpaceId = requireRemoteSpace(
            pageSpaceId = spaceId,
            currentSpaceId = currentSpace,
            requirePageSpace = true,
        )
        val intent = backend.createMediaUploadIntent(
            session = session,
            request = JournalMediaUploadRequest(purpose = "relationship-handbook", mimeType = media.mimeType, fileName = media.fileName, sizeBytes = media.bytes.size.toLong(), spaceId = remoteSpaceId),
        )
        withContext(Dispatchers.IO) { uploadMediaFromContext(intent, media, context) }
        backend.completeMediaUpload(session, intent.mediaKey)
        return intent
    }

    // Returns null when there is no key, no path or a blank API URL. Trailing slashes are removed
    // from the base and the path is appended as is, so base "A/" with path "/p" gives "A/p".
    fun mediaReadUrl(mediaKey: String?): String? {
        val path = mediaKey?.let { backend.mediaReadPath(it) } ?: return null
        val apiUrl = runtimeConfigProvider.read().apiUrl.trim().trimEnd('/')
        return apiUrl.takeIf { it.isNotEmpty() }?.let { "$it$path" }
    }

    // Builds the header from the current session's trimmed access token, or returns null when
    // there is none.
    fun mediaReadAuthorizationHeader(): String? {
        val token = currentSessionReader()?.accessToken?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
        return "Bearer $token"
    }

    // Creates the page remotely with the local id as clientPageId, then lists the space's pages to
    // confirm it. The remote id comes from the create response or from the listed page with the
    // same local id. Local elements, tombstones and media URIs are then laid over the server copy
    // and stored as SYNCED.
    internal suspend fun createRemotePage(
        session: NativeAuthSessionSnapshot,
        page: JournalPage,
        currentAccountId: String,
    ): JournalPage {
        val spaceId = page.spaceId?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: error("关系手账创建请求缺少已确认的 spaceId，手记页已保留在本机。")
        val mutation = backend.createPage(
            session = session,
            request = JournalPageWriteRequest(
                spaceId = spaceId,
                pageKind = "story",
                visibility = "relationship_shared",
                contentJson = journalContent(page),
                clientPageId = page.id,
            ),
        )
        // A failed refresh falls back to the locally known page.
        val refreshed = try {
            loadRemotePages(session, spaceId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            emptyList()
        }
        // If neither the response nor the refresh supplies a remote id, this throws and the page
        // stays pending locally.
        val remotePageId = (mutation.remotePageId?.takeIf { it.isNotBlank() }
            ?: refreshed.firstOrNull { it.id == page.id }?.remotePageId
            ?: error("关系手账接口未返回手记页 id，已保留本地草稿。"))
        // Without a matching listed page, the local page stamped with the remote id and space
        // stands in for the server copy.
        val remotePage = refreshed
            .firstOrNull { it.remotePageId == remotePageId || it.id == page.id }
            ?: page.copy(remotePageId = remotePageId, spaceId = spaceId)
        return persistRemoteAcknowledgement(
            attemptedPage = page,
            acknowledgedPage = remotePage
                .copy(
                    elements = page.elements,
                    elementTombstones = page.elementTombstones,
                )
                .withLocalMediaUrisFrom(page)
                .copy(
                    id = page.id,
                    remotePageId = remotePageId,
                    syncState = JournalSyncState.SYNCED,
                ),
            currentAccountId = currentAccountId,
        )
    }

    // Sends page.version as expectedVersion, which lets the server reject a stale write, for
    // example with the 409 or 412 handled by the conflict-recovery caller. Without a remote id the
    // local id is used as the target.
    internal suspend fun patchRemotePage(
        session: NativeAuthSessionSnapshot,
        page: JournalPage,
        currentAccountId: String,
    ): JournalPage {
        val remotePageId = page.remotePageId?.takeIf { it.isNotBlank() } ?: page.id
        backend.patchPage(
            session = session,
            remotePageId = remotePageId,
            request = JournalPageWriteRequest(
                spaceId = null,
                pageKind = "story",
                visibility = "relationship_shared",
                contentJson = journalContent(page),
                expectedVersion = page.version,
            ),
        )
        // A failed refresh falls back to the locally known page.
        val refreshed = try {
            // page.spaceId may be null here, in which case loadRemotePages asks the backend for
            // the current space.
            loadRemotePages(session, page.spaceId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            emptyList()
        }
        val remotePage = refreshed.firstOrNull {
            it.remotePageId == remotePageId || it.id == page.id
        } ?: page.copy(remotePageId = remotePageId)
        return persistRemoteAcknowledgement(
            attemptedPage = page,
            acknowledgedPage = remotePage
                .copy(
                    elements = page.elements,
                    elementTombstones = page.elementTombstones,
                )
                .withLocalMediaUrisFrom(page)
                .copy(
                    id = page.id,
                    remotePageId = remotePageId,
                    syncState = JournalSyncState.SYNCED,
                ),
            currentAccountId = currentAccountId,
        )
    }

    // Lists shared story pages in the space, sorted by sortOrder and then id, and stamps each one
    // with the session account as cache owner. A single page that cannot be parsed fails the whole
    // call, so a partial list never replaces the cache.
    internal suspend fun loadRemotePages(
        session: NativeAuthSessionSnapshot,
        requestedSpaceId: String? = null
    ): List<JournalPage> {
        val spaceId = requestedSpaceId?.trim()?.takeIf { it.isNotEmpty() }
            ?: resolveCurrentSpaceId(session)?.trim()?.takeIf { it.isNotEmpty() }
            ?: error("当前关系空间不可用，已停止读取关系手记。")
        val remotePages = backend.listPages(session, spaceId)
            .filter { it.pageKind == "story" && it.visibility == "relationship_shared" }
            .sortedWith(compareBy<JournalRemotePageRecord> { it.sortOrder }.thenBy { it.id })
        val parsedPages = remotePages.mapNotNull { remotePage -> parseJournalPage(remotePage, spaceId) }
        check(parsedPages.size == remotePages.size) { "关系手账页格式暂不兼容，已保留本地内容。" }
        return parsedPages.map {
            it.copy(cacheAccountId = session.accountId.trim())
        }
    }

    // Makes at most two patch attempts. Each attempt merges the draft's elements and editable
    // metadata onto the current base page. Only a 409 or 412 on the first attempt re-reads the
    // remote page and retries; every other error propagates.
    internal suspend fun patchRemotePageWithConflictRecovery(
        session: NativeAuthSessionSnapshot,
        latestPage: JournalPage,
        draft: JournalPage,
        currentAccountId: String
    ): JournalPage {
        var basePage = latestPage
        // attempt is 0 for the first try and 1 for the last; on attempt 1 every API error is
        // rethrown.
        repeat(2) { attempt ->
            val elementMerge = mergeJournalElementContent(basePage, draft, currentAccountId)
            val patchPage = basePage.mergeEditableMetadataFrom(
                draft = draft,
                updatedAt = currentTimeProvider(),
                includePageMetadata = basePage.shouldApplyLocalPageMetadata(
                    draft = draft,
                    accountId = currentAccountId
                )
            ).copy(
                elements = elementMerge.elements,
                elementTombstones = elementMerge.tombstones,
                syncState = draft.syncState,
                draftOwnerAccountId = draft.draftOwnerAccountId.trim().ifEmpty { currentAccountId.trim() },
                pageMetadataDraftOwnerAccountId = draft.pageMetadataDraftOwnerAccountId,
                spaceId = draft.spaceId,
                cacheAccountId = draft.cacheAccountId
            )
            try {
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
                basePage = latestRemotePage
            }
        }
        // Every path through attempt 1 either returns or throws, so this line is reached by no
        // input.
        error("关系手账页冲突重试未产生结果。")
    }

    // The current cache entry is reconciled with the server's answer under the write lock on the
    // IO dispatcher.
    internal suspend fun persistRemoteAcknowledgement(
        attemptedPage: JournalPage,
        acknowledgedPage: JournalPage,
        currentAccountId: String
    ): JournalPage =
        localWriteMutex.withLock {
            withContext(Dispatchers.IO) {
                writeAcknowledgedPage(attemptedPage, acknowledgedPage, currentAccountId)
            }
        }

    // Tries three content shapes in order: a full journalPage object, structured story blocks,
    // then the oldest caption or plain-text blocks. It returns null for non-object JSON or when
    // none of the shapes yields a page.
    private fun parseJournalPage(
        remotePage: JournalRemotePageRecord,
        spaceId: String,
    ): JournalPage? {
        // Malformed or non-object JSON gives null rather than an exception.
        val data = runCatching {
            json.parseToJsonElement(remotePage.contentJson).jsonObject
        }.getOrNull() ?: return null
        // Full page stored under "journalPage".
        data["journalPage"]?.asJsonObjectOrNull()?.let { payload ->
            return try {
                // The kotlinx SerializationException is an IllegalArgumentException, so a
                // malformed payload returns null, which makes loadRemotePages fail its size check.
                json.decodeFromString(JournalPage.serializer(), payload.toString()).migrateLegacyFormat().run {
                    // Owner precedence: the server's owner, then the creator, then the owner
                    // inside the payload, then the top-level ownerAccountId field, and finally an
                    // empty string.
                    normalizePageOwnership(
                        copy(
                            remotePageId = remotePage.id,
                            version = remotePage.version,
                            ownerAccountId = remotePage.ownerAccountId
                                ?: remotePage.createdByAccountId
                                ?: this@run.ownerAccountId.takeIf { it.isNotBlank() }
                                ?: data.stringValue("ownerAccountId").orEmpty(),
                            title = title.trim(),
                            syncState = JournalSyncState.SYNCED,
                            spaceId = spaceId,
                        ),
                        remotePage.ownerAccountId
                            ?: remotePage.createdByAccountId
                            ?: this@run.ownerAccountId.takeIf { it.isNotBlank() }
                            ?: data.stringValue("ownerAccountId").orEmpty(),
                    )
                }.sanitizeRemoteMediaUris()
            } catch (e: IllegalArgumentException) {
                null
            }
        }
        // Story payload stored as structured "blocks".
        data["blocks"]?.asJsonArrayOrNull()?.let { blocks ->
            parseRelationshipHandbookStoryBlocks(blocks, json)?.let { payload ->
                val ownerAccountId = remotePage.ownerAccountId
                    ?: remotePage.createdByAccountId
                    ?: payload.elements.firstOrNull { it.ownerAccountId.isNotBlank() }?.ownerAccountId
                    ?: data.stringValue("ownerAccountId").orEmpty()
                // The client's pageId is kept as the local id when present. A missing or
                // non-positive canvas size becomes 1080 by 1600, both for the page and for
                // normalising the background transform.
                return JournalPage(
                    id = payload.pageId?.takeIf { it.isNotBlank() } ?: remotePage.id,
                    remotePageId = remotePage.id,
                    version = remotePage.version,
                    ownerAccountId = ownerAccountId,
                    title = (payload.title ?: "").trim(),
                    backgroundType = payload.backgroundType ?: JournalBackgroundType.LINED,
                    backgroundTransform = (payload.backgroundTransform ?: JournalBackgroundTransform())
                        .normalized(
                            pageWidth = payload.canvasWidth?.takeIf { it > 0f } ?: 1080f,
                            pageHeight = payload.canvasHeight?.takeIf { it > 0f } ?: 1600f,
                        ),
                    backgroundColorRole = payload.backgroundColorRole ?: JournalTextColorRole.ON_SURFACE,
                    elements = payload.elements,
                    elementTombstones = payload.elementTombstones,
                    syncState = JournalSyncState.SYNCED,
                    canvasWidth = payload.canvasWidth?.takeIf { it > 0f } ?: 1080f,
                    canvasHeight = payload.canvasHeight?.takeIf { it > 0f } ?: 1600f,
                    spaceId = spaceId,
                ).migrateLegacyFormat(
                    preferPageBackgroundType = payload.backgroundType != null,
                    preferPageBackgroundTransform = payload.backgroundTransform != null,
                ).run {
                    // Any element or tombstone with a blank owner inherits the page owner resolved
                    // above.
                    normalizePageOwnership(this, ownerAccountId)
                }.sanitizeRemoteMediaUris()
            }
        }
        // Oldest format: a caption or plain text blocks, turned into a single text element.
        val caption = data.stringValue("caption") ?: parseLegacyBlocks(data["blocks"]?.asJsonArrayOrNull()) ?: return null
        // Same precedence as above, minus the owner inside the payload, which this format lacks.
        val ownerAccountId = remotePage.ownerAccountId
            ?: remotePage.createdByAccountId
            ?: data.stringValue("ownerAccountId").orEmpty()
        // The whole text becomes one text element in a fixed box at 120,180 measuring 780 by 240,
        // and the local id equals the remote id.
        return JournalPage(
            id = remotePage.id,
            remotePageId = remotePage.id,
            version = remotePage.version,
            ownerAccountId = ownerAccountId,
            title = (data.stringValue("title") ?: "").trim(),
            backgroundType = JournalBackgroundType.LINED,
            backgroundColorRole = JournalTextColorRole.ON_SURFACE,
            elements = listOf(
                PageElement.TextElement(
                    ownerAccountId = ownerAccountId,
                    x = 120f,
                    y = 180f,
                    width = 780f,
                    height = 240f,
                    zIndex = 1,
                    text = caption.trim(),
                ),
            ),
            spaceId = spaceId,
        )
    }

    // Joins the text fields of the block objects with newlines and skips blocks without text. For
    // example, blocks with texts "a", none and "b" give "a\nb"; an all-blank result gives null.
    private fun parseLegacyBlocks(blocks: JsonArray?): String? {
        return blocks
            ?.mapNotNull { element -> element.asJsonObjectOrNull()?.stringValue("text") }
            ?.joinToString(separator = "\n")
            ?.takeIf { it.isNotBlank() }
    }

    private fun journalContent(page: JournalPage): String =
        page.toRelationshipHandbookStoryContent(json).toString()

    // Uses the remote page as the base and applies the local draft's editable metadata and merged
    // elements. It keeps the later updatedAt of the two, and keeps the local pending state, the
    // local media URIs and the remote space.
    private fun mergePendingLocalPage(
        remotePage: JournalPage,
        pendingLocalPage: JournalPage,
        currentAccountId: String,
    ): JournalPage {
        val mergedMetadata = remotePage.mergeEditableMetadataFrom(
            draft = pendingLocalPage,
            updatedAt = maxOf(remotePage.updatedAt, pendingLocalPage.updatedAt),
            includePageMetadata = remotePage.shouldApplyLocalPageMetadata(
                draft = pendingLocalPage,
                accountId = currentAccountId,
            ),
        )
        val mergedElements = mergeJournalElementContent(
            latestPage = remotePage,
            editedPage = pendingLocalPage,
            currentAccountId = currentAccountId,
        )
        return mergedMetadata.copy(
            elements = mergedElements.elements,
            elementTombstones = mergedElements.tombstones,
            syncState = pendingLocalPage.syncState,
            draftOwnerAccountId = currentAccountId.trim(),
            pageMetadataDraftOwnerAccountId = pendingLocalPage.pageMetadataDraftOwnerAccountId,
            spaceId = remotePage.spaceId,
            cacheAccountId = currentAccountId.trim(),
        ).withLocalMediaUrisFrom(pendingLocalPage)
    }

    // Fills only blank owners and never overwrites one. For example, with fallback "A", a page
    // with a blank owner and its blank-owner elements and tombstones all become "A". A blank
    // fallback leaves them blank. The when must cover every element type, so a new PageElement
    // subtype needs a branch here.
    private fun normalizePageOwnership(page: JournalPage, fallbackOwnerAccountId: String): JournalPage {
        val pageOwnerAccountId = page.ownerAccountId.ifBlank { fallbackOwnerAccountId }
        return page.copy(
            ownerAccountId = pageOwnerAccountId,
            elements = page.elements.map { element ->
                if (element.ownerAccountId.isNotBlank()) element else when (element) {
                    is PageElement.TextElement -> element.copy(ownerAccountId = pageOwnerAccountId)
                    is PageElement.ImageElement -> element.copy(ownerAccountId = pageOwnerAccountId)
                    is PageElement.VideoElement -> element.copy(ownerAccountId = pageOwnerAccountId)
                    is PageElement.StickerElement -> element.copy(ownerAccountId = pageOwnerAccountId)
                    is PageElement.FormatElement -> element.copy(ownerAccountId = pageOwnerAccountId)
                    is PageElement.BrushElement -> element.copy(ownerAccountId = pageOwnerAccountId)
                }
            },
            elementTombstones = page.elementTombstones.map { tombstone ->
                if (tombstone.ownerAccountId.isNotBlank()) tombstone
                else tombstone.copy(ownerAccountId = pageOwnerAccountId)
            },
        )
    }

    // Two pages match when their ids are equal, or when the local page's trimmed non-blank remote
    // id equals the other page's remote id or its id. For example, a local page with id p1 and
    // remotePageId r1 matches a remote page with id r1.
    private fun pagesRepresentSame(localPage: JournalPage, remotePage: JournalPage): Boolean {
        val localRemotePageId = localPage.remotePageId?.trim().orEmpty()
        val remoteRemotePageId = remotePage.remotePageId?.trim().orEmpty()
        return localPage.id == remotePage.id ||
            (localRemotePageId.isNotEmpty() &&
                (localRemotePageId == remoteRemotePageId || localRemotePageId == remotePage.id))
    }

    // Copies local media URIs onto the receiver's image and video elements with the same id, but
    // only when the local URI is non-blank. Videos also take the local durationMs; every other
    // field stays the receiver's.
    private fun JournalPage.withLocalMediaUrisFrom(localPage: JournalPage): JournalPage {
        val localElementsById = localPage.elements.associateBy { element -> element.id }
        return copy(
            elements = elements.map { element ->
                val localElement = localElementsById[element.id]
                when {
                    element is PageElement.ImageElement &&
                        localElement is PageElement.ImageElement &&
                        localElement.uri.isNotBlank() ->
                        element.copy(uri = localElement.uri)
                    element is PageElement.VideoElement &&
                        localElement is PageElement.VideoElement -> {
                        if (localElement.uri.isNotBlank()) {
                            element.copy(uri = localElement.uri, durationMs = localElement.durationMs)
                        } else {
                            element
                        }
                    }
                    else -> element
                }
            },
        )
    }

    // A blank cache account accepts any caller. A non-blank one must equal the trimmed, non-blank
    // current account.
    private fun requireCacheAccount(page: JournalPage, currentAccountId: String) {
        val cacheAccountId = page.cacheAccountId.trim()
        val requestAccountId = currentAccountId.trim()
        if (cacheAccountId.isNotEmpty() && (requestAccountId.isEmpty() || cacheAccountId != requestAccountId)) {
            throw IllegalArgumentException("手记缓存不属于当前账号，已阻止关系手记操作。")
        }
    }

    // Always checks the cache account first. Pages with a remote id then check only a non-blank
    // draft owner, so another account's server page may be edited; local-only pages must be owned
    // by the caller.
    private fun requireDraftAccount(page: JournalPage, currentAccountId: String) {
        requireCacheAccount(page, currentAccountId)
        val requestAccountId = currentAccountId.trim()
        val draftOwnerAccountId = page.draftOwnerAccountId.trim()
        // Synced pages are checked against the draft owner, local-only pages against the page owner.
        if (page.remotePageId?.isNotBlank() == true) {
            if (draftOwnerAccountId.isNotEmpty() &&
                (requestAccountId.isEmpty() || draftOwnerAccountId != requestAccountId)
            ) {
                throw IllegalArgumentException("手记草稿不属于当前账号，已阻止同步。")
            }
            return
        }
        val ownerAccountId = page.ownerAccountId.trim()
        // A blank owner fails this check, so a local-only draft without an owner cannot be saved
        // or synced.
        if (requestAccountId.isEmpty() || ownerAccountId != requestAccountId) {
            throw IllegalArgumentException("手记草稿不属于当前账号，已阻止同步。")
        }
    }

    // Rejects the save only when both spaces are known and differ; a missing space on either side
    // passes.
    private fun requireLocalDraftSpace(pageSpaceId: String?, currentSpaceId: String?) {
        val draftSpaceId = pageSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        val requestSpaceId = currentSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        if (draftSpaceId != null && requestSpaceId != null && draftSpaceId != requestSpaceId) {
            throw IllegalArgumentException("手记页不属于当前关系空间，已阻止跨空间本地保存。")
        }
    }

    // Returns the current remote space. It throws when that space is missing, when the page's
    // space is required but absent, or when the two differ.
    internal fun requireRemoteSpace(pageSpaceId: String?, currentSpaceId: String?, requirePageSpace: Boolean): String {
        val page = pageSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        val remote = currentSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        if (remote == null) throw IllegalArgumentException("当前关系空间不可用，已阻止关系手记远端操作。")
        if (requirePageSpace && page == null) throw IllegalArgumentException("手记页缺少关系空间归属，已阻止关系手记远端操作。")
        if (page != null && page != remote) throw IllegalArgumentException("手记页不属于当前关系空间，已阻止跨空间同步。")
        return remote
    }

    // Precedence: the current account, then the page's draft owner, then the page owner, then the
    // session account. For example, a blank current account with draft owner "B" gives "B".
    private fun resolveDraftOwnerAccountId(page: JournalPage, currentAccountId: String): String {
        return currentAccountId.trim().ifEmpty { page.draftOwnerAccountId.trim() }
            .ifEmpty { page.ownerAccountId.trim() }
            .ifEmpty { currentSessionReader()?.accountId?.trim().orEmpty() }
    }

    internal suspend fun resolveCurrentSpaceId(session: NativeAuthSessionSnapshot): String? {
        return backend.currentSpaceId(session)?.trim()?.ifEmpty { null }
    }

    // Ownership failures throw. A page without a remote id, or any remote failure other than
    // cancellation, returns false and leaves the page pending.
    private suspend fun syncPendingDelete(page: JournalPage, currentAccountId: String): Boolean {
        requireDraftAccount(page, currentAccountId)
        if (!page.canDeleteBy(currentAccountId)) {
            throw IllegalArgumentException("手记页不属于当前账号，已阻止删除。")
        }
        val remotePageId = page.remotePageId?.takeIf { it.isNotBlank() } ?: return false
        return try {
            withJournalSession("请先登录后再同步删除手记页。") { session ->
                syncPendingDelete(session, currentAccountId, page, remotePageId)
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            false
        }
    }

    // Saves under the write lock on the IO dispatcher and returns the same page instance it was
    // given.
    internal suspend fun persistLocalPage(page: JournalPage): JournalPage = localWriteMutex.withLock {
        withContext(Dispatchers.IO) {
            localCache.save(page)
            page
        }
    }

    // A refresh that yields no session is turned into an error carrying the same message as a
    // missing session.
    private suspend fun <T> withJournalSession(
        missingSessionMessage: String,
        operation: suspend (NativeAuthSessionSnapshot) -> T,
    ): T {
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = { session -> refreshSessionCall(session) ?: error(missingSessionMessage) },
            missingSessionMessage = missingSessionMessage,
            operation = { session -> operation(session) },
        )
    }

    // A blank requested account always fails, even if the session's own account id is also blank.
    internal fun requireSessionAccount(session: NativeAuthSessionSnapshot, requestedAccountId: String) {
        val requested = requestedAccountId.trim()
        if (requested.isEmpty() || session.accountId.trim() != requested) {
            throw IllegalArgumentException("当前登录账号已变化，已阻止关系手记远端操作。")
        }
    }

    private fun isLocalDraftOwnedBy(page: JournalPage, accountId: String): Boolean =
        page.isLocalDraftOwnedBy(accountId)

    // A pending delete for the same page hides it until the deletion has been synced.
    private fun hasPendingLocalDelete(page: JournalPage): Boolean =
        localCache.latestPages().any { local ->
            local.syncState == JournalSyncState.PENDING_DELETE && pagesRepresentSame(local, page)
        }

    // An unclaimed page was edited before any account cached it: one with a remote id is a pending
    // change, one without is a local draft; either may belong to the signed-in account.
    private fun isPossibleUnclaimedAccountScopedPendingPage(page: JournalPage): Boolean =
        !page.remotePageId.isNullOrBlank() && page.draftOwnerAccountId.isNotBlank()

    // A local-only page with a non-blank owner, looking like a draft that some account created.
    private fun isPossibleUnclaimedAccountScopedLocalDraftPage(page: JournalPage): Boolean =
        page.remotePageId.isNullOrBlank() && page.ownerAccountId.isNotBlank()

    // Pages that no account cached and that the session account does not own as a draft.
    private fun isUnclaimedLocalFallbackPage(page: JournalPage, session: NativeAuthSessionSnapshot): Boolean =
        page.cacheAccountId.isBlank() && !page.isLocalDraftOwnedBy(session.accountId)

    // Unlike the cache fallback, every blank owner is filled with the current account here,
    // including on synced pages.
    private fun createSharedJournalSnapshot(
        pages: List<JournalPage>,
        accountId: String,
        isSynced: Boolean,
    ): SharedJournalSnapshot = SharedJournalSnapshot(
        currentAccountId = accountId,
        pages = pages.map { page -> normalizePageOwnership(page, accountId) },
        isStale = !isSynced,
    )

    // Reads the space's remote pages, merges them into the cache, pushes the pending ones and
    // returns the cache as it then stands.
    private suspend fun syncLocalCache(session: NativeAuthSessionSnapshot): List<JournalPage> {
        // Without a current space nothing is synced and the empty list leaves loadSnapshot with no
        // synced pages.
        val spaceId = resolveCurrentSpaceId(session) ?: return emptyList()
        val merged = mergeRemotePagesIntoLocalCache(loadRemotePages(session, spaceId), session, spaceId)
        // The count is ignored; the cache is read again below so that the result includes what the
        // pushes stored.
        syncPendingPages(session.accountId, merged.remotePageIds)
        return localWriteMutex.withLock { withContext(Dispatchers.IO) { localCache.latestPages() } }
    }

    // Edits made locally while the write was in flight stay pending on top of the acknowledged
    // remote identity.
    private fun writeAcknowledgedPage(
        attemptedPage: JournalPage,
        acknowledgedPage: JournalPage,
        currentAccountId: String,
    ): JournalPage {
        // current is null when the page is no longer cached. If
        // reconcileJournalRemoteAcknowledgement then returns null, nothing is written and the
        // acknowledged page is returned as is.
        val current = localCache.latestPages().firstOrNull { it.id == attemptedPage.id }
        val stored = reconcileJournalRemoteAcknowledgement(
            attemptedPage, acknowledgedPage.copy(cacheAccountId = currentAccountId.trim()), current, currentAccountId,
        ) ?: return acknowledgedPage
        localCache.save(stored)
        return stored
    }

    companion object {
        /**
         * Builds every dependency from the application context. The API base URL and authority
         * host are read from the runtime config on each request, and the active space is read from
         * the app store.
         */
        fun fromContext(context: Context): SharedJournalRepository {
            val app = context.applicationContext
            val runtimeProvider = com.pelvania.mobile.pelvaniaRuntimeConfigProvider()
            val appStore = AppMirrorStore.fromContext(app)
            val endpointIdStore = EndpointIdStore.fromContext(app)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(app))
            val apiClient = NativeAuthApiClient(
                baseUrlProvider = { runtimeProvider.read().apiUrl },
                authorityHostProvider = { runtimeProvider.read().apiAuthorityHost },
                endpointIdProvider = endpointIdStore::ensure,
                debugCaPem = loadJournalDebugCaPem(app),
            )
            return SharedJournalRepository(
                currentSessionReader = SessionReadRef(sessionStore),
                sessionSaver = SessionSaveRef(sessionStore),
                refreshSessionCall = SessionRefreshRef(apiClient),
                apiClient = apiClient,
                localCache = PageRepository.fromContext(app),
                runtimeConfigProvider = runtimeProvider,
                applicationContext = app,
                currentSpaceIdReader = ActiveSpaceIdProvider(appStore),
                appMirrorStoreProvider = { appStore },
            )
        }
    }
}

/**
 * 24 × 1024 × 1024 = 25,165,824 bytes, enforced while media bytes are read.
 */
const val MAX_JOURNAL_UPLOAD_BYTES = 24 * 1024 * 1024

/**
 * A null set means the remote list is unknown, so everything is synced. Pages without a remote id
 * are new creates and always sync. A page with remote id r1 syncs only if r1 or its own trimmed id
 * is in the set, so pages the server no longer lists are skipped.
 */
fun shouldSyncPendingJournalPage(
    page: JournalPage,
    authoritativeRemotePageIds: Set<String>?,
): Boolean {
    if (authoritativeRemotePageIds == null) return true
    val remotePageId = page.remotePageId?.trim().orEmpty()
    if (remotePageId.isEmpty()) return true
    return authoritativeRemotePageIds.contains(page.id.trim()) ||
        authoritativeRemotePageIds.contains(remotePageId)
}

/**
 * Non-object elements give null instead of an IllegalArgumentException.
 */
internal fun JsonElement.asJsonObjectOrNull(): JsonObject? =
    runCatching { jsonObject }.getOrNull()

/**
 * Non-array elements give null instead of an IllegalArgumentException.
 */
internal fun JsonElement.asJsonArrayOrNull(): JsonArray? =
    runCatching { jsonArray }.getOrNull()

/**
 * A missing key, an object or an array gives null; primitive content is trimmed and blank becomes
 * null.
 */
internal fun JsonObject.stringValue(key: String): String? =
    runCatching {
        get(key)?.jsonPrimitive?.content?.trim()?.takeIf { it.isNotEmpty() }
    }.getOrNull()

/**
 * Takes the display name from the provider and the MIME type from the resolver when it is image or
 * video, otherwise from the file extension. It then validates the type, derives a file name if
 * none was given, and reads the bytes up to the upload cap. Empty media throws.
 */
internal suspend fun readJournalMedia(context: Context, uri: Uri): JournalMedia = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    var fileName = resolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
    // Resolver types other than image or video are ignored in favour of the extension-based guess.
    val resolvedMimeType = resolver.getType(uri)
        ?.trim()
        ?.lowercase()
        ?.takeIf { it.startsWith("image/") || it.startsWith("video/") }
        ?: inferJournalMimeType(fileName ?: uri.lastPathSegment)
    val mimeType = requireKnownJournalMediaMimeType(resolvedMimeType)
    // The extension is used only to build a name when the provider gave none, defaulting to "jpg".
    val extension = MimeTypeMap.getSingleton()
        .getExtensionFromMimeType(mimeType)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: "jpg"
    // For example, video/mp4 with no display name gives journal-media-<current millis>.mp4.
    fileName = fileName ?: "journal-media-${System.currentTimeMillis()}.$extension"
    val bytes = resolver.openInputStream(uri)?.use { input ->
        readJournalMediaBytes(input)
    } ?: error("无法读取所选媒体。")
    require(bytes.isNotEmpty()) { "所选媒体为空。" }
    JournalMedia(bytes = bytes, mimeType = mimeType, fileName = fileName)
}

/**
 * The size is checked before each write, so a file of exactly the limit passes and one byte more
 * throws IllegalStateException. At most one buffer beyond the kept bytes is ever read.
 */
private fun readJournalMediaBytes(input: InputStream): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        check(output.size() + read <= MAX_JOURNAL_UPLOAD_BYTES) { "媒体太大，请选择 24MB 以内的文件。" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

/**
 * "photo.JPG" gives "jpg" and then its MIME type. A name without a dot yields an empty extension
 * and null, as do extensions mapping to types that are neither image nor video.
 */
internal fun inferJournalMimeType(name: String?): String? {
    val extension = name
        ?.substringAfterLast('.', "")
        ?.trim()
        ?.lowercase()
        ?.takeIf { it.isNotEmpty() }
        ?: return null
    return MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(extension)
        ?.takeIf { it.startsWith("image/") || it.startsWith("video/") }
}

/**
 * Returns 0 on any failure, missing metadata or non-numeric duration, and clamps negatives to 0.
 * The retriever is released in finally even when setDataSource throws.
 */
suspend fun readJournalVideoDurationMsForEditor(context: Context, uri: Uri): Long = withContext(Dispatchers.IO) {
    runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        } finally {
            retriever.release()
        }
    }.getOrDefault(0L)
}

/**
 * PUTs the bytes to the upload URL with the required headers, trimmed and with blank keys or
 * values dropped. Content-Type and Host are added only when absent. Debug upload URLs return
 * without any request.
 */
internal fun uploadJournalMediaBytes(
    uploadUrl: String,
    bytes: ByteArray,
    requiredHeaders: Map<String, String>,
    mimeType: String,
    authorityHost: String?,
    debugCaPem: ByteArray?,
) {
    if (NativeDebugMockBackend.isDebugUploadUrl(uploadUrl)) return
    val url = URL(uploadUrl.trim())
    val authorityOverride = buildTlsAuthorityOverride(url, authorityHost)
    // Insertion order is kept. Keys differing only in case are stored separately; the Content-Type
    // and Host checks below compare without case.
    val headers = LinkedHashMap<String, String>()
    requiredHeaders.forEach { (key, value) ->
        val trimmedKey = key.trim()
        val trimmedValue = value.trim()
        if (trimmedKey.isNotEmpty() && trimmedValue.isNotEmpty()) {
            headers[trimmedKey] = trimmedValue
        }
    }
    if (headers.keys.none { it.equals("content-type", ignoreCase = true) }) {
        headers["Content-Type"] = mimeType
    }
    authorityOverride?.hostHeaderValue?.trim()?.takeIf { it.isNotEmpty() }?.let { hostHeader ->
        if (headers.keys.none { it.equals("host", ignoreCase = true) }) {
            headers["Host"] = hostHeader
        }
    }
    // Whichever Host header ended up in the map is also passed to the client builder.
    val hostHeaderValue = headers.entries.firstOrNull { it.key.equals("host", ignoreCase = true) }?.value
    val request = Request.Builder()
        .url(url)
        .put(bytes.toRequestBody(mimeType.toMediaType()))
        .apply {
            headers.forEach { (key, value) -> header(key, value) }
        }
        .build()
    // The connection is forced to HTTP/1.1 on top of the compat client.
    val client = buildTlsCompatOkHttpClient(
        url,
        authorityOverride,
        debugCaPem,
        true,
        hostHeaderValue,
        30_000L,
        180_000L,
        180_000L,
        240_000L,
    ).newBuilder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()
    // Network failures and the non-success status thrown inside both leave as
    // IllegalStateException, keeping the message and cause.
    try {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("图片上传失败：HTTP ${response.code}")
            }
        }
    } catch (error: IOException) {
        throw IllegalStateException(error.message ?: "图片上传失败。", error)
    }
}

/**
 * A missing asset gives null; any other read error propagates.
 */
internal fun loadJournalDebugCaPem(context: Context): ByteArray? {
    return try {
        context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
    } catch (_: FileNotFoundException) {
        null
    }
}
