/*
 * Exercises the co-reading view model in Robolectric against a loopback backend that records every
 * request. `setUp` installs a test key store, points the app at the backend through a system
 * property, saves an auth session and a bound-couple mirror snapshot with active space "s1", and
 * then makes the backend reject every call by default. Each test builds a fresh view model through
 * its factory, calls one action, joins the returned job so the state is final, and then checks the
 * recorded requests and the resulting state. The rewind and discard tests seed the active session
 * directly with `debugSetActiveSession` instead of starting one over HTTP.
 */
package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.PELVANIA_LOCAL_BACKEND_PROPERTY
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeCoReadingSegment
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.session.SessionMirrorStore
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoReadingViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new backend is made for each test instance and closed in `tearDown`, so recorded requests
     * never carry over between tests.
     */
    private val backend = LoopbackBackend()

    @Before
    fun setUp() {
        TestAndroidKeyStore.install()
        // The property routes the app to the loopback backend's URL. It is cleared in `tearDown`
        // so that later tests in the same JVM do not inherit it.
        System.setProperty(PELVANIA_LOCAL_BACKEND_PROPERTY, backend.url)
        NativeAuthSessionStore(SessionMirrorStore.fromContext(app)).save(backend.session)
        // Marks the relationship as bound, with active space "s1", the same value the
        // relationship-space header is expected to carry in the start and complete requests.
        AppMirrorStore.fromContext(app).save(
            AppMirrorSnapshot(
                relationshipBound = true, activeSpaceId = "s1", activeSpaceType = "couple",
                relationshipMode = "relationship", relationshipLifecycleEpoch = "2",
            ),
        )
        // The server rejects every session start, so each start ends in the view model's failure path.
        backend.respond = { """{"error":"card_not_ready"}""" }
    }

    @After
    fun tearDown() {
        System.clearProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)
        backend.close()
    }

    /**
     * The factory is asked for the base `ViewModel` class and the result is cast, so this relies
     * on the factory returning a `CoReadingViewModel` for that request.
     */
    private fun viewModel(): CoReadingViewModel =
        CoReadingViewModel.factory(app).create(ViewModel::class.java) as CoReadingViewModel

    @Test
    fun soloStartPostsTheSessionForThePickedCardAndShowsAFailure() = runBlocking {
        val viewModel = viewModel()
        // The draft id is padded with spaces, but the expected path uses "d1", so the id must be
        // trimmed before it goes into the URL. The `join` waits until the failed start has
        // finished updating state.
        viewModel.startSolo(draftId = " d1 ", draftCard = null).join()

        val request = backend.requests.first()
        assertEquals("POST /co-reading/cards/d1/sessions", "${request.method} ${request.path}")
        assertTrue(request.body, request.body.contains("\"mode\":\"self_read\""))
        // Every session start must carry an idempotency key.
        assertNotNull(request.headers["idempotency-key"])
        // After the rejected start, no session is active, both the busy and launching flags are
        // cleared, and an error message is set.
        val state = viewModel.state.value
        assertNull(state.activeSession)
        assertFalse(state.busy || state.launchingSoloReader)
        assertNotNull(state.actionErrorMessage)
    }

    @Test
    fun loadedSnapshotLeavesTheScreenReadyForTheNextAction() = runBlocking {
        val viewModel = viewModel()
        // This runs under the same reject-everything backend, yet a snapshot must still be present
        // and busy must be cleared afterwards.
        viewModel.loadSnapshot().join()

        val state = viewModel.state.value
        assertNotNull(state.snapshot)
        assertFalse(state.busy)
    }

    @Test
    fun readToPartnerAndTogetherCarryTheRelationshipAuthority() = runBlocking {
        val viewModel = viewModel()
        viewModel.startReadToPartner(draftId = "d1", draftCard = null).join()
        viewModel.startTogether("d2") {}.join()

        // Only POSTs are compared, so any GET the view model also sends does not affect the order
        // checked here.
        val starts = backend.requests.filter { it.method == "POST" }
        assertEquals(listOf("/co-reading/cards/d1/sessions", "/co-reading/cards/d2/sessions"), starts.map { it.path })
        assertTrue(starts[0].body.contains("\"mode\":\"read_to_partner\""))
        assertTrue(starts[1].body.contains("\"mode\":\"together_read\""))
        starts.forEach { assertEquals("s1", it.headers["x-pelvania-relationship-space-id"]) }
    }

    @Test
    fun soloRewindCutsTheRecordingBackToTheLineAndNeverMovesForward() = runBlocking {
        // Builds a segment of session "c1" that covers the line range from start to end inclusive.
        fun segment(id: String, start: Int, end: Int) =
            NativeCoReadingSegment(id, "c1", "me", start, end, 1000, "audio/mp4", "", "2026-12-16T10:00:00Z")
        val viewModel = viewModel()
        viewModel.debugSetActiveSession(
            NativeCoReadingSession(
                id = "c1", spaceId = "s1", initiatorAccountId = "me", mode = "self_read", status = "active",
                poemId = "p1", poemIndex = 0, poemTitle = "静夜思", poemAuthor = "李白",
                poemLines = listOf("床前明月光", "疑是地上霜", "举头望明月", "低头思故乡"), cursorLineIndex = 3,
                segments = listOf(segment("a", 0, 0), segment("b", 1, 3)), createdAt = "t", updatedAt = "t",
            ),
        )
        viewModel.rewindToLine(2).join()
        viewModel.rewindToLine(3).join()

        val state = viewModel.state.value
        assertEquals(listOf(0 to 0, 1 to 1), state.activeSession!!.segments.map { it.startLineIndex to it.endLineIndex })
        assertEquals(2, state.activeSession!!.cursorLineIndex)
        assertEquals(2, state.highlightedLineIndex)
        // Rewinding changes only local state and sends nothing to the backend.
        assertTrue(backend.requests.isEmpty())
    }

    @Test
    fun discardingTheSoloPreviewCompletesTheSessionAsDiscarded() = runBlocking {
        // GETs return the session in the previewing state at revision 2, and every other call
        // answers with a conflict. The seeded session carries no revision, so the
        // `expectedRevision` of 2 checked below has to come from this GET.
        backend.respond = { request ->
            if (request.method != "GET") """{"error":"conflict"}""" else
                """{"session":{"sessionId":"c1","cardId":"d1","spaceId":"s1","mode":"self_read","state":"previewing",""" +
                    """"revision":2,"effectiveAt":"2026-12-16T10:00:00Z","contentVersionRef":{"contentId":"p1",""" +
                    """"revisionId":"r1","rightsRecordId":"rr1","revisionNumber":1},"captureLease":{"state":"not_required"},""" +
                    """"scrollSpeed":1.0,"cursorSegmentId":null,"previewOffsetMs":0,"previewPlaybackState":"stopped"},""" +
                    """"title":"静夜思","fullText":"床前明月光"}"""
        }
        val viewModel = viewModel()
        viewModel.debugSetActiveSession(
            NativeCoReadingSession(
                id = "c1", spaceId = "s1", initiatorAccountId = "me", mode = "self_read", status = "previewing",
                poemId = "p1", poemIndex = 0, poemTitle = "静夜思", poemAuthor = "李白", poemLines = listOf("床前明月光"),
                cursorLineIndex = 0, segments = emptyList(), createdAt = "t", updatedAt = "t",
            ),
        )
        viewModel.discardSoloPreview().join()

        // The complete call is the last request, after any refresh GET that came before it.
        val complete = backend.requests.last()
        assertEquals("POST /co-reading-sessions/c1/complete", "${complete.method} ${complete.path}")
        assertTrue(complete.body, complete.body.contains("\"decision\":\"discard\""))
        assertTrue(complete.body, complete.body.contains("\"expectedRevision\":2"))
        assertEquals("s1", complete.headers["x-pelvania-relationship-space-id"])
        assertNotNull(complete.headers["idempotency-key"])
    }
}
