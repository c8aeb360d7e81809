/*
 * Drives AiChatViewModel, built by its app factory, against a loopback HTTPS backend whose base
 * URL goes in through a system property and whose session is saved before each test. Each test
 * puts a canned JSON reply per path suffix into replies, runs the view model's load and then one
 * action, and checks both the recorded requests and the resulting state. The backend copies each
 * request's idempotency key into its reply, so a reply can carry the id the view model chose
 * itself.
 */
package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.PELVANIA_LOCAL_BACKEND_PROPERTY
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.session.SessionMirrorStore
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AiChatViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The responder takes the first replies entry whose key ends the request path and swaps
     * {{key}} for the request's idempotency-key header, or for nothing if that header is absent; a
     * path that no key matches makes first throw. The lambda reads replies only when a request
     * arrives, so declaring replies after it does no harm.
     */
    private val server = LoopbackBackend("account-1", https = true) { r ->
        replies.entries.first { r.path.endsWith(it.key) }.value.replace("{{key}}", r.headers["idempotency-key"].orEmpty())
    }
    /**
     * Flattens each recorded request to "METHOD path key body", so that a whole request can be
     * compared as one string; a missing header prints as null.
     */
    private val seen get() = server.requests.map { "${it.method} ${it.path} ${it.headers["idempotency-key"]} ${it.body}" }
    private val replies = mutableMapOf<String, String>()

    @Before
    fun setUp() {
        TestAndroidKeyStore.install()
        System.setProperty(PELVANIA_LOCAL_BACKEND_PROPERTY, server.url)
        // The saved session is the one the view model picks up on load; tearDown clears the
        // property again so that later tests do not reach this closed server.
        NativeAuthSessionStore(SessionMirrorStore.fromContext(app)).save(server.session)
    }

    @After
    fun tearDown() {
        System.clearProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)
        server.close()
    }

    /**
     * The factory is asked for plain ViewModel and the result is cast, so this relies on the
     * factory returning an AiChatViewModel whatever class it is asked for.
     */
    private fun viewModel(): AiChatViewModel =
        AiChatViewModel.factory(app).create(ViewModel::class.java) as AiChatViewModel

    @Test
    fun typedTextIsAnsweredThroughTheLlmRequest() = runBlocking {
        replies["/ai/requests"] = """{"request_id":"{{key}}","status":"succeeded","capability_code":"llm_chat","result":{"text":"我在呢"}}"""
        val viewModel = viewModel()
        viewModel.load().join()
        viewModel.updateComposerText("  晚安  ")
        // The composer holds "  晚安  ", but the request content and the user's item both carry the
        // trimmed "晚安".
        viewModel.sendText().join()

        // single also shows that load made no backend call and that the send made exactly one.
        val request = seen.single()
        assertTrue(request, request.startsWith("POST /mobile/v1/products/pelvania/ai/requests"))
        assertTrue(request, request.contains("\"content\":\"晚安\""))
        val state = viewModel.state.value
        assertEquals(listOf("晚安", "我在呢"), state.items.map { it.text })
        assertEquals("", state.composerText)
        // The space id comes from the session's account: account-1 gives personal-pet:account-1.
        assertEquals("personal-pet:account-1", state.spaceId)
    }

    @Test
    fun acceptedToolConfirmationIsPostedAndClearedWhenCompleted() = runBlocking {
        val store = AiChatConversationStore.fromContext(app)
        val confirmation = AiChatToolConfirmation("c1", "记下纪念日", "single_actor", "pending", "2999-01-01T00:00:00Z")
        // The pending confirmation, with a far-off deadline, is stored under the space id, so load
        // restores it from the store and not from the backend.
        store.saveCanonicalPrivate(AiChatConversationState("personal-pet:account-1", "conv-1", emptyList(), pendingConfirmation = confirmation))
        replies["/decisions"] = """{"confirmation":{"confirmationRef":"c1","safeActionProjection":"记下纪念日",
            "confirmationPolicy":"single_actor","status":"accepted","relationshipSpaceId":null,"threadId":null,
            "originatingActorAccountId":"account-1","requiredActorAccountIds":["account-1"],"acceptedActorAccountIds":["account-1"],
            "deadlineAt":"2999-01-01T00:00:00Z","decidedAt":null,"decisionActorAccountId":null},
            "replayed":false,"resolution":{"state":"completed"}}"""
        val viewModel = viewModel()
        viewModel.load().join()
        assertEquals("c1", viewModel.state.value.pendingConfirmation?.confirmationRef)

        viewModel.confirmPendingAgentTool().join()

        // The decision post uses "android-agent-confirmation-" plus the confirmation ref as its
        // idempotency key, and its body is just the accept decision.
        assertEquals(
            """POST /agent/tool-confirmations/c1/decisions android-agent-confirmation-c1 {"decision":"accept"}""",
            seen.single(),
        )
        // Once the resolution is completed, the in-memory confirmation stays and is marked
        // COMPLETED, while the stored copy is cleared.
        assertEquals(AiChatToolConfirmationActionState.COMPLETED, viewModel.state.value.pendingConfirmation?.actionState)
        assertNull(store.readCanonicalPrivate("personal-pet:account-1")?.pendingConfirmation)
    }
}
