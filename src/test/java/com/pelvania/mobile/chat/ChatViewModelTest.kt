package com.pelvania.mobile.chat

import com.pelvania.mobile.PELVANIA_LOCAL_BACKEND_PROPERTY
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.session.SessionMirrorStore
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The pair chat through the view model its factory builds, against a loopback backend. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = LoopbackBackend()

    @After
    fun close() {
        System.clearProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)
        backend.close()
    }

    @Test
    fun typedTextPassesTheToneCheckAndIsPostedToTheThread() = runBlocking<Unit> {
        TestAndroidKeyStore.install()
        System.setProperty(PELVANIA_LOCAL_BACKEND_PROPERTY, backend.url)
        // The signed-in session and pair space, stored where the app keeps them.
        val session = backend.session
        NativeAuthSessionStore(SessionMirrorStore.fromContext(app)).save(session)
        AppMirrorStore.fromContext(app).save(backend.mirror.read())
        backend.respond = { request ->
            when {
                request.path.endsWith("/tone-send-intents") ->
                    """{"intent":{"intentId":"i1","threadId":"t1","status":"ready"}}"""
                request.path.endsWith("/messages/text") ->
                    """{"message":{"id":"m1","threadId":"t1","clientMessageId":"${JSONObject(request.body).getString("clientMessageId")}",""" +
                        """"senderAccountId":"me","text":"晚安","kind":"text","createdAt":"2026-01-01T00:00:00Z"}}"""
                else -> "{}"
            }
        }
        val viewModel = ChatViewModel.factory(app, session).create(ChatViewModel::class.java)
        viewModel.refresh("t1").join()
        viewModel.updateComposerText("  晚安 ")
        viewModel.sendText().join()
        viewModel.cancelSessionWork()

        val posts = backend.requests.filter { it.method == "POST" && "/realtime" !in it.path }
        assertEquals(2, posts.size)
        assertEquals("晚安", JSONObject(posts[0].body).getString("text"))
        assertEquals("t1", JSONObject(posts[1].body).getString("threadId"))
        assertEquals("晚安", JSONObject(posts[1].body).getString("text"))
        val state = viewModel.state.value
        assertEquals(listOf("m1"), state.items.map { it.messageId })
        assertEquals("", state.composerText)
    }
}
