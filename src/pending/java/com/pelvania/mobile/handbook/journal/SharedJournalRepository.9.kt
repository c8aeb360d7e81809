package com.pelvania.mobile.handbook.journal

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SharedJournalRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot?,
    private val backend: JournalRemoteApi,
    private val localStore: PageRepository,
    private val runtimeConfigProvider: RuntimeConfigProvider,
    private val applicationContext: Context? = null,
    private val appMirrorStoreProvider: () -> AppMirrorStore,
) {

    private val localWriteMutex = Mutex()

    private fun requireCacheAccount(page: JournalPage, currentAccountId: String) {
        val cacheAccountId = page.cacheAccountId.trim()
        val requestAccountId = currentAccountId.trim()
        // A blank cache account never blocks, but a non-blank one needs a matching non-blank
        // request account; both sides are trimmed before comparing.
        if (cacheAccountId.isNotEmpty() && (requestAccountId.isEmpty() || cacheAccountId != requestAccountId)) {
            throw IllegalArgumentException("手记缓存不属于当前账号，已阻止关系手记操作。")
        }
    }

    private fun requireDraftAccount(page: JournalPage, currentAccountId: String) {
        requireCacheAccount(page, currentAccountId)
        val requestAccountId = currentAccountId.trim()
        val draftOwnerAccountId = page.draftOwnerAccountId.trim()
        // Synced pages are checked against the draft owner, local-only pages against the page owner.
        if (page.remotePageId?.isNotBlank() == true) {
            // A blank draft owner lets a synced page through, so only an explicit, different owner
            // blocks it.
            if (draftOwnerAccountId.isNotEmpty() &&
                (requestAccountId.isEmpty() || draftOwnerAccountId != requestAccountId)
            ) {
                throw IllegalArgumentException("手记草稿不属于当前账号，已阻止同步。")
            }
            return
        }
        val ownerAccountId = page.ownerAccountId.trim()
        // A local-only page needs a non-blank request account equal to its owner, so a blank owner
        // always fails here.
        if (requestAccountId.isEmpty() || ownerAccountId != requestAccountId) {
            throw IllegalArgumentException("手记草稿不属于当前账号，已阻止同步。")
        }
    }

    private fun requireLocalDraftSpace(pageSpaceId: String?, currentSpaceId: String?) {
        val draftSpaceId = pageSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        val requestSpaceId = currentSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        // Local saves are blocked only when both spaces are known and differ; if either is
        // missing, the save proceeds.
        if (draftSpaceId != null && requestSpaceId != null && draftSpaceId != requestSpaceId) {
            throw IllegalArgumentException("手记页不属于当前关系空间，已阻止跨空间本地保存。")
        }
    }

    private fun requireRemoteSpace(pageSpaceId: String?, currentSpaceId: String?, requirePageSpace: Boolean): String {
        val page = pageSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        val remote = currentSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        // Remote calls always need a current space. The page's space is optional unless
        // requirePageSpace is set, and the trimmed current space is returned.
        if (remote == null) throw IllegalArgumentException("当前关系空间不可用，已阻止关系手记远端操作。")
        if (requirePageSpace && page == null) throw IllegalArgumentException("手记页缺少关系空间归属，已阻止关系手记远端操作。")
        if (page != null && page != remote) throw IllegalArgumentException("手记页不属于当前关系空间，已阻止跨空间同步。")
        return remote
    }

    private fun resolveDraftOwnerAccountId(page: JournalPage, currentAccountId: String): String {
        // Fallback order is the request account, then the draft owner, then the page owner, then
        // the session account. For example, "" with draft owner " a " gives "a".
        return currentAccountId.trim().ifEmpty { page.draftOwnerAccountId.trim() }
            .ifEmpty { page.ownerAccountId.trim() }
            .ifEmpty { currentSessionReader()?.accountId?.trim().orEmpty() }
    }

    private suspend fun resolveCurrentSpaceId(session: NativeAuthSessionSnapshot): String? {
        return backend.currentSpaceId(session)?.trim()?.ifEmpty { null }
    }

    private suspend fun syncPendingDelete(page: JournalPage, currentAccountId: String): Boolean {
        requireDraftAccount(page, currentAccountId)
        if (!page.canDeleteBy(currentAccountId)) {
            throw IllegalArgumentException("手记页不属于当前账号，已阻止删除。")
        }
        // Ownership checks run before this, so a page that was never synced still fails them but
        // then returns false without a network call.
        val remotePageId = page.remotePageId?.takeIf { it.isNotBlank() } ?: return false
        return try {
            withJournalSession("请先登录后再同步删除手记页。") { session ->
                backend.deletePage(remotePageId, session, currentAccountId)
                true
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine still stops; any other failure is reported
            // as false.
            if (error is CancellationException) throw error
            false
        }
    }

    /**
     * The mutex serialises local saves, and the lock is held across the switch to the IO
     * dispatcher.
     */
    private suspend fun persistLocalPage(page: JournalPage): JournalPage = localWriteMutex.withLock {
        withContext(Dispatchers.IO) {
            localStore.save(page)
            page
        }
    }

    private suspend fun <T> withJournalSession(
        missingSessionMessage: String,
        operation: suspend (NativeAuthSessionSnapshot) -> T,
    ): T {
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = missingSessionMessage,
            operation = { session -> operation(session) },
        )
    }

    private fun requireSessionAccount(session: NativeAuthSessionSnapshot, requestedAccountId: String) {
        val requested = requestedAccountId.trim()
        // An empty requested account always fails, even if the session account is also empty.
        if (requested.isEmpty() || session.accountId.trim() != requested) {
            throw IllegalArgumentException("当前登录账号已变化，已阻止关系手记远端操作。")
        }
    }

    companion object {
        fun fromContext(context: Context): SharedJournalRepository {
            val app = context.applicationContext
            val runtimeProvider = RuntimeConfigProvider()
            val appStore = AppMirrorStore.fromContext(app)
            val endpointIdStore = EndpointIdStore.fromContext(app)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(app))
            val apiClient = NativeAuthApiClient(
                { runtimeProvider.authBaseUrl() },
                { runtimeProvider.anonKey() },
                { endpointIdStore.getOrCreate() },
                debugCaPem = loadJournalDebugCaPem(app),
            )
            return SharedJournalRepository(
                currentSessionReader = sessionStore::read,
                sessionSaver = sessionStore::save,
                refreshSessionCall = apiClient::refreshSession,
                backend = apiClient,
                localStore = PageRepository.fromContext(app),
                runtimeConfigProvider = runtimeProvider,
                applicationContext = app,
                appMirrorStoreProvider = { appStore },
            )
        }
    }
}
