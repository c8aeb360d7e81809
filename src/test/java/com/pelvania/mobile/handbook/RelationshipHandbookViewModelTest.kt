/*
 * Drives the handbook view model over a loopback backend that serves one manual page and one wish
 * page. PATCH calls are captured as "path body" strings in patches. Each test loads first, acts,
 * and waits until neither saving nor syncing is set. The shared helper then waits the same way
 * again and checks that no error message was left. patchGate lets a test hold a PATCH in flight;
 * its default count of zero lets every call pass at once.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch

class RelationshipHandbookViewModelTest {
    /**
     * The manual page has one section "a" with text "old". The wish page has one wish "w1", owned
     * and requested by "acc-2", so seen from "acc-1" it is the partner's pending wish.
     */
    private val handbook = """{"id":"hb1","pages":[
        {"id":"mp","pageKind":"relationship_manual","spaceId":"s1","content":{"sections":[{"sectionId":"a","text":"old"}]}},
        {"id":"wp","pageKind":"wish_bottle","spaceId":"s1","content":{"wishes":[{"entryId":"w1","ownerAccountId":"acc-2",
        "text":"trip","status":"pending_approval","requestedByAccountId":"acc-2"}]}}]}"""
    private val patches = mutableListOf<String>()
    /**
     * Replaced per test; await on a latch whose count is zero returns at once.
     */
    private var patchGate = CountDownLatch(0)

    // The JDK's HttpURLConnection refuses PATCH off Android, so PATCH bodies are recorded at the repository's call.
    private fun withViewModel(block: suspend (RelationshipHandbookViewModel) -> Unit): Unit = runBlocking {
        val routes = mapOf("GET /relationship-descriptor" to """{"spaceId":"s1"}""", "GET /relationship-handbook?" to handbook)
        LoopbackBackend("acc-1", routes).use { server ->
            val repository = RelationshipHandbookRepository(
                currentSessionReader = { server.session },
                apiClient = server.apiClient,
                patchAuthorizedJsonCall = { _, path, body -> patchGate.await(); patches += "$path $body"; "{}" },
                localStore = RelationshipHandbookLocalStore(),
            )
            val viewModel = RelationshipHandbookViewModel(repository, Dispatchers.Default)
            // join waits for the first load, so the snapshot is filled before the test block reads
            // it.
            viewModel.load().join()
            block(viewModel)
            // This wait runs after every block, so each test ends with no save or sync in flight
            // before the error check.
            withTimeout(5_000) { viewModel.state.first { !it.saving && !it.syncing } }
            assertEquals(null, viewModel.state.value.errorMessage)
        }
    }

    @Test
    fun submittedWishDraftIsPatchedAsAProposal() = withViewModel { viewModel ->
        viewModel.updateWishDraftText("sea")
        viewModel.submitWishDraft()
        withTimeout(5_000) { viewModel.state.first { !it.saving && !it.syncing } }
        // single() asserts that exactly one PATCH went out and also serves as the failure message.
        // The path names the wish page "wp".
        assertTrue(patches.single(), patches.single().startsWith("/relationship-handbook/pages/wp "))
        // A new wish is sent as pending_approval, a proposal, not as active.
        assertTrue(patches.single(), patches.single().contains(""""text":"sea","status":"pending_approval""""))
    }

    @Test
    fun editedManualEntryIsSavedToItsPage() = withViewModel { viewModel ->
        viewModel.startManualEdit(viewModel.state.value.snapshot.manualEntries.single().entryId)
        viewModel.updateEditingText("new")
        viewModel.submitEditing()
        // Only syncing is awaited here; the helper then waits for saving as well.
        withTimeout(5_000) { viewModel.state.first { !it.syncing } }
        assertTrue(patches.single(), patches.single().startsWith("/relationship-handbook/pages/mp "))
        assertTrue(patches.single(), patches.single().contains("new"))
    }

    @Test
    fun approvingThePartnersWishMakesItActive() = withViewModel { viewModel ->
        viewModel.approveWish("w1")
        withTimeout(5_000) { viewModel.state.first { !it.saving && !it.syncing } }
        // Approval sends the wish again with the same text "trip", but with status active.
        assertTrue(patches.single(), patches.single().contains(""""text":"trip","status":"active""""))
    }

    @Test
    fun aSaveOvertakenByCancelledLoadsStillEndsSoTheNextSaveGoesThrough() = withViewModel { viewModel ->
        patchGate = CountDownLatch(1)
        viewModel.updateWishDraftText("sea")
        viewModel.submitWishDraft()
        viewModel.cancelActiveLoads()
        patchGate.countDown()
        // saving must clear even though the loads were cancelled, or the approval below would not
        // be sent.
        withTimeout(5_000) { viewModel.state.first { !it.saving } }
        viewModel.approveWish("w1")
        // The second save counts as done only once a PATCH with status active shows up, not merely
        // when saving clears.
        withTimeout(5_000) { viewModel.state.first { !it.saving && patches.any { p -> p.contains(""""status":"active"""") } } }
    }
}
