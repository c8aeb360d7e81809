package com.pelvania.mobile.handbook.journal

import android.content.Context
import android.net.Uri
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SharedJournalRepository(
    private val remoteSource: JournalRemoteSource? = null,
    private val sessionProvider: JournalSessionProvider? = JournalSessionProvider { null },
    private val localCacheStore: SharedJournalLocalCacheStore? = InMemorySharedJournalLocalCacheStore(),
    private val applicationContext: Context? = null,
) {
    internal val localWriteMutex = Mutex()

    suspend fun deletePage(page: JournalPage, currentAccountId: String): JournalDeleteResult {
        // Both jobs are awaited before the cache is read, so the page loaded next already reflects
        // anything they wrote.
        cancelPageRemoteSyncAndAwait(page.id)
        cancelLocalDraftAndAwait(page.id, currentAccountId)
        val remotePage = localWriteMutex.withLock {
            withContext(Dispatchers.IO) {
                localCacheStore?.pageForRemote(page.accountId, page.id)
            }
        }
        // The cached copy wins over the caller's page; the passed page is used only when the cache
        // has none.
        val latestPage = remotePage ?: page
        requireCacheAccount(latestPage, currentAccountId)
        require(canDeleteBy(latestPage, currentAccountId)) {
            "手记页不属于当前账号，已阻止删除。"
        }
        val remotePageId = latestPage.remotePageId
        if (remotePageId.isNullOrBlank()) {
            // The page never reached the server, so only the local copy has to go.
            val deleted = localWriteMutex.withLock {
                withContext(Dispatchers.IO) {
                    // Without a cache store this yields false, so the require below fails.
                    localCacheStore?.deletePage(latestPage.accountId, latestPage.id) ?: false
                }
            }
            require(deleted) { "手记页本地删除失败，请稍后重试。" }
            // Nothing exists remotely, so the delete counts as complete.
            return JournalDeleteResult.DELETED_SYNCED
        }
        val normalizedAccount = currentAccountId.trim()
        require(normalizedAccount.isNotEmpty()) { "请先登录后再删除手记页。" }
        val pendingPage = latestPage.copy(
            syncState = JournalSyncState.PENDING_DELETE,
            accountId = normalizedAccount,
        )
        // The pending mark is saved before the remote call so it stays in place if that call
        // fails.
        persistLocalPage(pendingPage)
        // A failed remote delete leaves the page marked as pending deletion.
        return try {
            withJournalSession("请先登录后再删除手记页。") { session ->
                deleteRemotely(
                    currentAccountId = currentAccountId,
                    page = latestPage,
                    session = session,
                )
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so a cancelled coroutine is not reported as
            // DELETED_PENDING.
            if (error is CancellationException) throw error
            JournalDeleteResult.DELETED_PENDING
        }
    }

    internal suspend fun preparePageForRemote(
        page: JournalPage,
        session: NativeAuthSessionSnapshot,
    ): JournalPage {
        // Only media without a mediaKey still need uploading; elements that already have one are
        // left as they are.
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
        // A context is required only once there is media to upload.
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
            // Each update builds on nextPage, so earlier uploads are kept. If any upload throws,
            // the whole result is lost.
            nextPage = nextPage.copy(
                elements = nextPage.elements.map { current ->
                    if (current.id == updatedElement.id) updatedElement else current
                },
            )
        }
        return nextPage
    }

}
