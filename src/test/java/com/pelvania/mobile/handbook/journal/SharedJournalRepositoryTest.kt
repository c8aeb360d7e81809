/*
 * Tests the journal repository's save, pending sync, local id listing and remote merge. It uses
 * either an in-memory fake remote API or a loopback HTTP backend. RecordingBackend answers a fixed
 * space and an empty page list and records creates, failing them when asked. Each test gets a
 * fresh PageRepository as cache. Several tests delete the page from the cache during the remote
 * call, to check that the save does not bring it back.
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedJournalRepositoryTest {
    /**
     * The repository reads this snapshot through currentSessionReader. RecordingBackend ignores
     * the session it is passed.
     */
    private val session = NativeAuthSessionSnapshot(
        baseUrl = "http://localhost", accessToken = "t", refreshToken = "r", accountId = "acc",
        endpointId = "e", expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE, rawJson = "{}",
    )

    /**
     * With failWrites set, createPage throws before recording, so created stays empty.
     */
    private class RecordingBackend(private val failWrites: Boolean = false) : JournalRemoteApi {
        val created = mutableListOf<JournalPageWriteRequest>()
        override suspend fun currentSpaceId(session: NativeAuthSessionSnapshot) = "space-1"
        override suspend fun listPages(session: NativeAuthSessionSnapshot, spaceId: String) = emptyList<JournalRemotePageRecord>()
        override suspend fun createPage(session: NativeAuthSessionSnapshot, request: JournalPageWriteRequest): JournalRemotePageMutation {
            if (failWrites) error("offline")
            created += request
            return JournalRemotePageMutation("remote-1")
        }
        // patchPage and deletePage always succeed, and patchPage echoes back the id it was given.
        override suspend fun patchPage(session: NativeAuthSessionSnapshot, remotePageId: String, request: JournalPageWriteRequest) =
            JournalRemotePageMutation(remotePageId)
        override suspend fun deletePage(session: NativeAuthSessionSnapshot, remotePageId: String) = JournalRemoteDeleteOutcome.DELETED
        // The media calls throw or do nothing; these tests save only a text page.
        override suspend fun createMediaUploadIntent(session: NativeAuthSessionSnapshot, request: JournalMediaUploadRequest) =
            error("no media")
        override suspend fun completeMediaUpload(session: NativeAuthSessionSnapshot, mediaKey: String) = Unit
    }

    /**
     * remoteApi is given explicitly, so remote page calls go to the backend passed in.
     */
    private fun repository(backend: JournalRemoteApi, cache: PageRepository) = SharedJournalRepository(
        currentSessionReader = { session },
        apiClient = NativeAuthApiClient(baseUrlProvider = { "http://localhost" }, endpointIdProvider = { "e" }),
        localCache = cache,
        currentSpaceIdReader = { "space-1" },
        remoteApi = backend,
    )

    /**
     * A page in "space-1" with one text element. Its text "hello" is looked for in the written
     * content.
     */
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
        // A journal page is written as a "story" page with relationship_shared visibility.
        assertEquals("story", request.pageKind)
        assertEquals("relationship_shared", request.visibility)
        assertTrue(request.contentJson.contains("hello"))
        assertEquals("remote-1", saved.remotePageId)
        // single() also shows that the save left one cached page, not two.
        assertEquals(JournalSyncState.SYNCED, cache.latestPages().single().syncState)
    }

    @Test
    fun failedRemoteSaveKeepsThePageLocallyMarkedAsSyncError() = runBlocking {
        val cache = PageRepository()
        // When createPage throws, savePage still returns normally, and the page stays cached with
        // the SYNC_ERROR state.
        val saved = repository(RecordingBackend(failWrites = true), cache).savePage(page, "acc")

        assertEquals(JournalSyncState.SYNC_ERROR, saved.syncState)
        assertEquals(JournalSyncState.SYNC_ERROR, cache.latestPages().single { it.id == page.id }.syncState)
    }

    @Test
    fun pendingSyncDeletesAndPatchesUnlistedRemotePagesOverHttp() = runBlocking {
        LoopbackBackend("acc", mapOf("GET /spaces/current" to """{"id":"s1"}""", "GET /relationship-handbook" to """{"pages":[]}""")).use { server ->
            val cache = PageRepository().apply {
                // "d" is pending delete and "e" pending update. Both are already linked to remote
                // ids, sit in space "s1" and are cached for "acc".
                save(JournalPage(id = "d", remotePageId = "r-d", ownerAccountId = "acc", spaceId = "s1", syncState = JournalSyncState.PENDING_DELETE, cacheAccountId = "acc"))
                save(page.copy(id = "e", remotePageId = "r-e", spaceId = "s1", syncState = JournalSyncState.PENDING_UPDATE, cacheAccountId = "acc"))
            }
            val patched = mutableListOf<String>()
            // The JDK's HttpURLConnection refuses PATCH off Android, so the patch is recorded at the remote API's call.
            val backend = object : JournalRemoteApi by NativeJournalRemoteApi(server.apiClient) {
                override suspend fun patchPage(session: NativeAuthSessionSnapshot, remotePageId: String, request: JournalPageWriteRequest) =
                    JournalRemotePageMutation(remotePageId).also { patched += "$remotePageId v${request.expectedVersion}" }
            }
            val repository = SharedJournalRepository(currentSessionReader = { server.session }, apiClient = server.apiClient, localCache = cache, currentSpaceIdReader = { "s1" }, remoteApi = backend)

            // The count covers both pages handled, the delete and the patch.
            assertEquals(2, repository.syncPendingPages("acc", null))
            assertTrue("DELETE /relationship-handbook/pages/r-d" in server.lines)
            // The patch of "r-e" carries expectedVersion 1.
            assertEquals(listOf("r-e v1"), patched)
            // After the sync the deleted page is gone from the cache, and only "e" remains, now
            // SYNCED.
            assertEquals(listOf("e" to JournalSyncState.SYNCED), cache.latestPages().map { it.id to it.syncState })
        }
    }

    @Test
    fun localContentPageIdsKeepThisAccountsPagesOfTheSpaceInCreationOrder() = runBlocking {
        val cache = PageRepository().apply {
            // The pages are saved in reverse creation order to show the result follows createdAt,
            // not save order.
            save(JournalPage(id = "b", spaceId = "space-1", cacheAccountId = "acc", createdAt = 2))
            save(JournalPage(id = "a", spaceId = "space-1", cacheAccountId = "acc", createdAt = 1))
            // "x" is cached for another account and "y" belongs to another space; both must be
            // left out.
            save(JournalPage(id = "x", spaceId = "space-1", cacheAccountId = "other"))
            save(JournalPage(id = "y", spaceId = "space-2", cacheAccountId = "acc"))
        }
        // The account id is passed with surrounding spaces and still matches "acc", so it is
        // trimmed before comparing.
        assertEquals(listOf("a", "b"), repository(RecordingBackend(), cache).loadLocalContentPageIds(" acc "))
    }

    @Test
    fun aPageDiscardedWhileItsUploadRunsIsNotWrittenBackByTheAcknowledgement() = runBlocking {
        val cache = PageRepository()
        // Answers each request by its content: the current-space path gets "s1", and any POST gets
        // "r-1" after the page is removed from the cache. Every other request gets an empty page
        // list.
        LoopbackBackend("acc") { r ->
            when {
                r.path.startsWith("/spaces/current") -> """{"id":"s1"}"""
                // The delete runs while the server answers the create, after the upload has
                // started and before its reply reaches the repository.
                r.method == "POST" -> """{"id":"r-1"}""".also { cache.deletePage(page.id) }
                else -> """{"pages":[]}"""
            }
        }.use { server ->
            val repository = SharedJournalRepository(currentSessionReader = { server.session }, apiClient = server.apiClient, localCache = cache, currentSpaceIdReader = { "s1" })

            val saved = repository.savePage(page.copy(spaceId = "s1"), "acc")

            assertTrue(server.lines.any { it.startsWith("POST /relationship-handbook/pages") && it.contains("hello") })
            // The returned page still carries the remote id, but the cache is not filled again
            // from it.
            assertEquals("r-1", saved.remotePageId)
            assertTrue(cache.latestPages().isEmpty())
        }
    }

    @Test
    fun aPageDeletedWhileItsFailingUploadRunsDoesNotComeBack() = runBlocking {
        val cache = PageRepository()
        // Delegates to RecordingBackend except for createPage, which deletes the page from the
        // cache and then fails.
        val backend = object : JournalRemoteApi by RecordingBackend() {
            override suspend fun createPage(session: NativeAuthSessionSnapshot, request: JournalPageWriteRequest): JournalRemotePageMutation {
                cache.deletePage(page.id)
                error("offline")
            }
        }
        repository(backend, cache).savePage(page, "acc")
        // A failed save otherwise leaves a SYNC_ERROR copy in the cache. Here no copy may appear,
        // because the page was deleted while the save ran.
        assertTrue(cache.latestPages().isEmpty())
    }

    @Test
    fun aPageDeletedOfflineStaysHiddenAcrossRemoteMerges() = runBlocking {
        val cache = PageRepository().apply {
            // Local page "d" is pending delete and linked to remote id "r-d".
            save(JournalPage(id = "d", remotePageId = "r-d", ownerAccountId = "acc", spaceId = "space-1", syncState = JournalSyncState.PENDING_DELETE, cacheAccountId = "acc"))
        }
        // The remote listing still holds "r-d", as it does until the delete reaches the server.
        val remote = listOf(JournalPage(id = "r-d", remotePageId = "r-d", ownerAccountId = "acc", spaceId = "space-1", syncState = JournalSyncState.SYNCED))
        val repository = repository(RecordingBackend(), cache)
        // Merging twice shows the page stays hidden on a repeated merge, not only on the first;
        // the pending delete keeps the remote copy out of the merged pages.
        repeat(2) { assertEquals(emptyList<JournalPage>(), repository.mergeRemotePagesIntoLocalCache(remote, session, "space-1").pages) }
    }
}
