package com.pelvania.mobile.handbook.journal

import android.content.Context
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class SharedJournalRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot? = { null },
    private val apiClient: NativeAuthApiClient,
    internal val localCache: PageRepository,
    internal val runtimeConfigProvider: RuntimeConfigProvider = RuntimeConfigProvider(),
    private val currentTimeProvider: () -> Long = { System.currentTimeMillis() },
    private val applicationContext: Context? = null,
    private val currentSpaceIdReader: () -> String? = { null },
    remoteApi: JournalRemoteApi? = null,
) {
    internal val backend: JournalRemoteApi = remoteApi ?: NativeJournalRemoteApi(apiClient)
    // SupervisorJob keeps one failed background sync from cancelling the others.
    private val backgroundSyncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val pageSyncJobs = mutableMapOf<String, Job>()
    private val pageSyncGenerations = mutableMapOf<String, Long>()

    internal val localDraftJobs = mutableMapOf<String, Job>()
    internal val localWriteMutex = Mutex()
    internal val localDraftFlushMutex = Mutex()
    private val json = Json {
        // Unknown fields in responses are ignored instead of failing decoding.
        ignoreUnknownKeys = true
        // Nulls are omitted when encoding, and missing nullable fields decode as null.
        explicitNulls = false
    }

    suspend fun loadSnapshot(): SharedJournalSnapshot {
        // These are captured before the session call so the fallback still has an account and
        // space if that call throws. Blank values become null.
        val initialAccountId = currentSessionReader()?.accountId?.trim().orEmpty().ifEmpty { null }
        val initialSpaceId = currentSpaceIdReader()?.trim().orEmpty().ifEmpty { null }
        var observedAccountId: String? = null
        var observedSpaceId: String? = null
        try {
            return withJournalSession("请先登录后再查看手记。") { session ->
                observedAccountId = session.accountId.trim().ifEmpty { null }
                // The space is re-read after the session resolves, since it may have changed while
                // waiting.
                observedSpaceId = currentSpaceIdReader()?.trim().orEmpty().ifEmpty { null }
                val cached = localCache.latestPages()
                // Remote sync runs only when a space is known. It also needs an unsynced page that
                // is neither synced nor pending delete and that is either unclaimed but possibly
                // account-scoped, or tagged with this account or this space. && binds tighter than
                // ||, so these are two alternative groups.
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
                                        page.cacheSpaceId == observedSpaceId
                                    )
                        )
                }
                if (needsRemoteSync) {
                    val synced = syncLocalCache(session)
                    // This cannot fail, because needsRemoteSync is false whenever observedSpaceId
                    // is null.
                    val spaceId = requireNotNull(observedSpaceId)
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
                    // An empty remote result falls through to the local cache instead of returning
                    // an empty synced snapshot.
                    if (syncedPages.isNotEmpty()) {
                        return@withJournalSession createSharedJournalSnapshot(
                            pages = syncedPages,
                            accountId = session.accountId,
                            isSynced = true,
                        )
                    }
                }
                val base = session.accountId
                // These are synced pages with a remote id owned by this account in this space.
                // They are excluded from the local list below.
                val localDraftOwnedPages = cached.filter { page ->
                    val trimmedCacheAccountId = page.cacheAccountId.trim()
                    val trimmedSpaceId = observedSpaceId
                    page.syncState == JournalSyncState.SYNCED &&
                        trimmedCacheAccountId == base &&
                        trimmedSpaceId != null &&
                        !page.remotePageId.isNullOrBlank() &&
                        page.isInSpace(trimmedSpaceId)
                }
                val pages = cached
                    .filter { page ->
                        localDraftOwnedPages.none { synced -> synced.id == page.id } &&
                        isLocalDraftOwnedBy(page, base) &&
                        observedSpaceId.let { spaceId -> spaceId == null || page.isInSpace(spaceId) }
                    }
                    .map { page ->
                        val isSyncedFallback = page.syncState == JournalSyncState.SYNCED
                        // Synced pages get a blank fallback owner, and unsynced drafts are
                        // attributed to the session account.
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
                SharedJournalSnapshot(
                    sessionAccountId = base,
                    pages = pages,
                    isCloudSynced = false,
                )
            }
        } catch (exception: Exception) {
            // Cancellation must propagate and never turn into a cache fallback.
            if (exception is CancellationException) throw exception
            // 加载失败时，仅当账号和空间未变化时回退到本机缓存中属于该账号和空间的手记。
            val accountId = observedAccountId ?: initialAccountId ?: throw exception
            val currentAccountId = currentSessionReader()?.accountId?.trim()
            if ((currentAccountId ?: "") != accountId) throw exception
            val spaceId = observedSpaceId ?: initialSpaceId ?: throw exception
            // If no session was ever obtained, the fallback is allowed only when the cache already
            // holds a page for this account and space. The read holds localWriteMutex so it does
            // not interleave with local writes.
            val scopeWasVerified = observedAccountId != null || localWriteMutex.withLock {
                withContext(Dispatchers.IO) {
                    localCache.latestPages().any { page ->
                        page.cacheAccountId.trim() == accountId && page.isInSpace(spaceId)
                    }
                }
            }
            if (!scopeWasVerified) throw exception
            val currentSpaceId = currentSpaceIdReader()?.trim()
            if ((currentSpaceId ?: "") != spaceId) throw exception
            if (accountId.isEmpty()) throw exception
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
            // An empty match rethrows the original error rather than returning an empty snapshot
            // that would look like a journal with no pages.
            if (accountId.isEmpty() || cachedPages.isEmpty()) throw exception
            val pages = cachedPages
                .filter { page -> page.syncState != JournalSyncState.PENDING_DELETE }
                .map { page ->
                    normalizePageOwnership(
                        page,
                        fallbackOwnerAccountId = if (page.syncState == JournalSyncState.SYNCED) "" else accountId,
                    )
                }
            return SharedJournalSnapshot(accountId, pages, true)
        }
    }

}
