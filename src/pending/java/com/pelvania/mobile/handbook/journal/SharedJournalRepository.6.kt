package com.pelvania.mobile.handbook.journal

import android.content.Context
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SharedJournalRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    internal val runtimeConfigProvider: RuntimeConfigProvider,
    internal val backend: JournalRemoteApi,
) {
    internal suspend fun uploadJournalMedia(
        session: NativeAuthSessionSnapshot,
        media: JournalMedia,
        context: Context,
        spaceId: String,
    ): JournalMediaUploadIntent {
        val currentSpace = resolveCurrentSpaceId(session)
        val remoteSpaceId = requireRemoteSpace(
            pageSpaceId = spaceId,
            currentSpaceId = currentSpace,
            requirePageSpace = true,
        )
        val intent = backend.createMediaUploadIntent(
            session = session,
            request = JournalMediaUploadRequest(mediaKind = "relationship-handbook", mimeType = media.mimeType, fileName = media.fileName, byteSize = media.bytes.size, spaceId = remoteSpaceId),
        )
        // Completion is reported only after the byte upload returns; if the upload throws,
        // completeMediaUpload is never called and the intent is not returned.
        withContext(Dispatchers.IO) { uploadJournalMediaData(intent, media, this@SharedJournalRepository, context) }
        backend.completeMediaUpload(session, intent.mediaKey)
        return intent
    }

    fun mediaReadUrl(mediaKey: String?): String? {
        val path = mediaKey?.let { backend.mediaReadPath(it) } ?: return null
        // Trailing slashes are removed so joining with the path gives no double slash; a blank
        // apiUrl yields null.
        val apiUrl = runtimeConfigProvider.read().apiUrl.trim().trimEnd('/')
        return apiUrl.takeIf { it.isNotEmpty() }?.let { "$it$path" }
    }

    fun mediaReadAuthorizationHeader(): String? {
        // A missing or blank token gives no header instead of an empty Bearer value.
        val token = currentSessionReader()?.accessToken?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
        return "Bearer $token"
    }

    internal suspend fun createRemotePage(
        session: NativeAuthSessionSnapshot,
        page: JournalPage,
        currentAccountId: String,
    ): JournalPage {
        // A blank or missing spaceId fails here, before any network call.
        val spaceId = page.spaceId?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: error("关系手账创建请求缺少已确认的 spaceId，手记页已保留在本机。")
        val mutation = backend.createPage(
            session = session,
            request = JournalPageWriteRequest(
                spaceId = spaceId,
                pageKind = "story",
                visibilityScope = "relationship_shared",
                content = journalContent(page),
                clientMutationId = page.id,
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
        // The server id comes from the mutation response first, then from a refreshed page with
        // the same local id; with neither, this throws after the page was already created
        // remotely.
        val remotePageId = (mutation.remotePageId?.takeIf { it.isNotBlank() }
            ?: refreshed.firstOrNull { it.id == page.id }?.remotePageId
            ?: error("关系手账接口未返回手记页 id，已保留本地草稿。"))
        val remotePage = refreshed
            .firstOrNull { it.remotePageId == remotePageId || it.id == page.id }
            ?: page.copy(remotePageId = remotePageId, spaceId = spaceId)
        // The acknowledged page keeps the local elements, tombstones and media URIs rather than
        // the refreshed copy's, and keeps the local id, so the caller's record is updated in
        // place.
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
                    syncError = "",
                    syncErrorCode = "",
                ),
            currentAccountId = currentAccountId,
        )
    }

    internal suspend fun patchRemotePage(
        session: NativeAuthSessionSnapshot,
        page: JournalPage,
        currentAccountId: String,
    ): JournalPage {
        // Pages without a remote id are patched under their local id.
        val remotePageId = page.remotePageId?.takeIf { it.isNotBlank() } ?: page.id
        backend.patchPage(
            session = session,
            remotePageId = remotePageId,
            request = JournalPageWriteRequest(
                spaceId = null,
                pageKind = "story",
                visibilityScope = "relationship_shared",
                content = journalContent(page),
                expectedVersion = page.version,
            ),
        )
        // A failed refresh falls back to the locally known page.
        val refreshed = try {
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
                    syncError = "",
                    syncErrorCode = "",
                ),
            currentAccountId = currentAccountId,
        )
    }

}
