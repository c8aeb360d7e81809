/*
 * Drives the private saved content view model through a real auth API client against a loopback
 * backend. The backend answers list requests with a reply each test can set, regenerate requests
 * with an empty object, and deletes with a receipt for c1. The tests cover a notes list load,
 * newest-first ordering of favorites, a retry whose reply is not an item, and a favorite delete.
 * They also check that the detail closes only when the receipt names the deleted item.
 */
package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrivateSavedContentViewModelTest {
    /**
     * Read by the handler at request time, so a test can replace it before calling load.
     */
    private var listReply = """{"items":[],"nextCursor":null}"""
    /**
     * The branches are checked in order, so a regenerate path wins over the method check. Every
     * DELETE gets a receipt for c1 whatever id was sent.
     */
    private val backend = LoopbackBackend("acc-1") { request ->
        when {
            request.path.endsWith("/regenerate") -> "{}"
            request.method == "DELETE" -> """{"collectionId":"c1","deleted":true}"""
            else -> listReply
        }
    }

    @After
    fun stop() = backend.close()

    /**
     * With the unconfined dispatcher, each returned job runs inline, and join only waits for work
     * suspended on network calls.
     */
    private fun viewModel(kind: PrivateSavedContentKind = PrivateSavedContentKind.NOTES): PrivateSavedContentViewModel {
        val store = backend.sessionStore(RuntimeEnvironment.getApplication())
        val client = NativeAuthApiClient(baseUrlProvider = { backend.url }, endpointIdProvider = { "ep-1" })
        val repository = PrivateSavedContentRepository(
            currentSessionReader = store::read,
            sessionSaver = store::save,
            listPageCall = { session, kind, cursor -> client.getAuthorizedJson(session, kind.listPagePath(cursor)) },
            retryMutationCall = { session, kind, id, headers -> client.postAuthorizedJson(session, kind.retryPath(id), "{}", headers) },
            deleteMutationCall = { session, kind, id -> client.deleteAuthorizedJson(session, kind.itemPath(id)) },
        )
        return PrivateSavedContentViewModel(repository, kind, Dispatchers.Unconfined)
    }

    @Test
    fun loadingListsTheNotesPageAndEndsLoading() = runBlocking {
        val viewModel = viewModel()
        viewModel.load().join()

        // The notes kind lists /chat-notes with limit 100 and, on a first page, no cursor.
        assertEquals("GET" to "/chat-notes?limit=100", backend.requests.single().method to backend.requests.single().path)
        assertEquals(false, viewModel.state.value.loading)
        assertEquals(emptyList<PrivateSavedContentItem>(), viewModel.state.value.items)
        assertEquals(null, viewModel.state.value.errorMessage)
    }

    @Test
    fun favoritesAreListedNewestFirstAcrossTimeZoneOffsets() = runBlocking {
        fun favorite(id: String, at: String) =
            """{"collectionId":"$id","kind":"collection","conversation":{"displayName":"TA"},"eventAt":"$at","createdAt":"$at",""" +
                """"snapshotCount":0,"status":"copy_failed","preview":[]}"""
        // 10:00+08:00 is 02:00Z, an hour before c2.
        listReply = """{"items":[${favorite("c1", "2026-01-01T10:00:00+08:00")},${favorite("c2", "2026-01-01T03:00:00Z")}],"nextCursor":null}"""
        val viewModel = viewModel(PrivateSavedContentKind.FAVORITES)
        viewModel.load().join()

        assertEquals(null, viewModel.state.value.errorMessage)
        // In string order "…T10:00+08:00" sorts after "…T03:00Z". In instant order c1 is 02:00Z
        // and c2 is 03:00Z, so c2 first shows items are ordered by instant, newest first.
        assertEquals(listOf("c2", "c1"), viewModel.state.value.items.map { it.id })
    }

    @Test
    fun aRetryWhoseReplyIsNoItemShowsAnErrorAndUnlocksTheItem() = runBlocking {
        val viewModel = viewModel()
        // The padded id " n1 " is trimmed before it goes into the path.
        viewModel.retry(" n1 ").join()

        val request = backend.requests.single()
        assertEquals("POST" to "/chat-notes/n1/regenerate", request.method to request.path)
        // The retry is sent with a non-blank idempotency key header.
        assertTrue(request.headers["idempotency-key"].orEmpty().isNotBlank())
        // The "{}" reply holds no item, so the retry ends in an error, and the id is still removed
        // from retryingItemIds.
        assertTrue(viewModel.state.value.errorMessage != null)
        assertTrue(viewModel.state.value.retryingItemIds.isEmpty())
    }

    @Test
    fun deletingAFavoriteSendsTheDeleteAndUnlocksIt() = runBlocking {
        val viewModel = viewModel(PrivateSavedContentKind.FAVORITES)
        viewModel.delete("c1").join()

        // Favorites map to /chat-collections rather than /chat-notes.
        assertEquals("DELETE /chat-collections/c1", backend.requests.single().let { "${it.method} ${it.path}" })
        assertEquals(null, viewModel.state.value.errorMessage)
        assertTrue(viewModel.state.value.mutatingItemIds.isEmpty())
    }

    @Test
    fun theDetailClosesAfterADeleteOnlyWhenTheServerConfirmedThatItem() = runBlocking {
        val viewModel = viewModel(PrivateSavedContentKind.FAVORITES)
        // Counts calls to the close callback.
        var closed = 0
        val item = PrivateSavedContentItem("c2", PrivateSavedContentKind.FAVORITES, PrivateSavedContentStatus.SAVED, "t", emptyList(), null, "2026-01-01T00:00:00Z", null)
        // The receipt names c1, so deleting c2 fails and the detail stays open.
        deletePrivateSavedContentItem(viewModel, item) { closed++ }
        // Only the c2 delete has been sent so far, and the receipt for c1 left the callback
        // uncalled.
        assertEquals("DELETE /chat-collections/c2" to 0, backend.requests.single().let { "${it.method} ${it.path}" } to closed)
        // The receipt's c1 now matches the item, so the callback runs once.
        deletePrivateSavedContentItem(viewModel, item.copy(id = "c1")) { closed++ }
        assertEquals(1, closed)
    }
}
