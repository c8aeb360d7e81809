package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SharedJournalRepositoryTest {
    private val session = NativeAuthSessionSnapshot(
        baseUrl = "http://localhost", accessToken = "t", refreshToken = "r", accountId = "acc",
        endpointId = "e", expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE, rawJson = "{}",
    )

    private class RecordingBackend(private val failWrites: Boolean = false) : JournalRemoteApi {
        val created = mutableListOf<JournalPageWriteRequest>()
        override suspend fun currentSpaceId(session: NativeAuthSessionSnapshot) = "space-1"
        override suspend fun listPages(session: NativeAuthSessionSnapshot, spaceId: String) = emptyList<JournalRemotePageRecord>()
        override suspend fun createPage(session: NativeAuthSessionSnapshot, request: JournalPageWriteRequest): JournalRemotePageMutation {
            if (failWrites) error("offline")
            created += request
            return JournalRemotePageMutation("remote-1")
        }
        override suspend fun patchPage(session: NativeAuthSessionSnapshot, remotePageId: String, request: JournalPageWriteRequest) =
            JournalRemotePageMutation(remotePageId)
        override suspend fun deletePage(session: NativeAuthSessionSnapshot, remotePageId: String) = JournalRemoteDeleteOutcome.DELETED
        override suspend fun createMediaUploadIntent(session: NativeAuthSessionSnapshot, request: JournalMediaUploadRequest) =
            error("no media")
        override suspend fun completeMediaUpload(session: NativeAuthSessionSnapshot, mediaKey: String) = Unit
    }

    private fun repository(backend: JournalRemoteApi, cache: PageRepository) = SharedJournalRepository(
        currentSessionReader = { session },
        apiClient = NativeAuthApiClient(baseUrlProvider = { "http://localhost" }, endpointIdProvider = { "e" }),
        localCache = cache,
        currentSpaceIdReader = { "space-1" },
        remoteApi = backend,
    )

    private val page = JournalPage(
        ownerAccountId = "acc",
        spaceId = "space-1",
        elements = listOf(PageElement.TextElement(ownerAccountId = "acc", x = 10f, y = 20f, text = "hello")),
    )

    @Test
    fun savePageCreatesTheStoryRemotelyAndCachesItSynced() = runBlocking {
        val backend = RecordingBackend()
        val cache = PageRepository()
        val saved = repository(backend, cache).savePage(page, "acc")

        val request = backend.created.single()
        assertEquals("space-1", request.spaceId)
        assertEquals("story", request.pageKind)
        assertEquals("relationship_shared", request.visibility)
        assertTrue(request.contentJson.contains("hello"))
        assertEquals("remote-1", saved.remotePageId)
        assertEquals(JournalSyncState.SYNCED, cache.latestPages().single().syncState)
    }

    @Test
    fun failedRemoteSaveKeepsThePageLocallyMarkedAsSyncError() = runBlocking {
        val cache = PageRepository()
        val saved = repository(RecordingBackend(failWrites = true), cache).savePage(page, "acc")

        assertEquals(JournalSyncState.SYNC_ERROR, saved.syncState)
        assertEquals(JournalSyncState.SYNC_ERROR, cache.latestPages().single { it.id == page.id }.syncState)
    }
}
