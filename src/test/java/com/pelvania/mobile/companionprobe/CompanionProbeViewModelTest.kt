/*
 * Runs CompanionProbeViewModel against a LoopbackBackend, wiring a real NativeAuthApiClient and
 * CompanionProbeRepository to the backend's session store and URL. Dispatchers.Unconfined runs the
 * view model's jobs on the calling thread, so state can be checked right after the call.
 * backend.requests records what reached the server, and the backend is closed after each test.
 */
package com.pelvania.mobile.companionprobe

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CompanionProbeViewModelTest {
    private val backend = LoopbackBackend("acc-1")

    @After
    fun stop() = backend.close()

    private fun viewModel(): CompanionProbeViewModel {
        val store = backend.sessionStore(RuntimeEnvironment.getApplication())
        val client = NativeAuthApiClient(baseUrlProvider = { backend.url }, endpointIdProvider = { "ep-1" })
        val repository = CompanionProbeRepository(
            currentSessionReader = store::read,
            sessionSaver = store::save,
            requestCall = { session, request -> client.postAuthorizedJson(session, request.path, request.body!!, request.headers) },
        )
        return CompanionProbeViewModel(repository, Dispatchers.Unconfined)
    }

    @Test
    fun sendingADraftCreatesTheCandidateOnTheServerAndShowsABadReply() = runBlocking {
        val viewModel = viewModel()
        // The space id is padded, and the recorded body shows it trimmed.
        viewModel.open(CompanionProbeRouteRequest(spaceId = " space-1 ")).join()
        viewModel.updateDraftBody("今天过得怎么样")
        viewModel.sendInitialCandidate().join()

        val request = backend.requests.single()
        assertEquals("POST" to "/companion-probe-candidates", request.method to request.path)
        assertTrue(request.body.contains("\"spaceId\":\"space-1\"") && request.body.contains("今天过得怎么样"))
        // The create call must carry an idempotency-key header.
        assertNotNull(request.headers["idempotency-key"])
        // The empty reply is not a candidate, so the send stops with an error and no busy action.
        assertNotNull(viewModel.state.value.errorMessage)
        assertEquals(null, viewModel.state.value.busyAction)
    }

    @Test
    fun withoutASpaceNothingIsSent() {
        val viewModel = viewModel()
        viewModel.updateDraftBody("hi")
        // Called without join, because Unconfined has already run the send by the time it returns.
        viewModel.sendInitialCandidate()

        assertEquals("当前关系空间不可用，无法发送探探。", viewModel.state.value.errorMessage)
        assertTrue(backend.requests.isEmpty())
    }
}
