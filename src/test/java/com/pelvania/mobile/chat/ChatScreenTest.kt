/*
 * Holds two checks. The first renders ChatScreen in a bare ComponentActivity over a ChatViewModel
 * whose repository sends text through the loopback backend's API client, taps 发送, and pumps the
 * main looper until the server's message reaches the state. The second registers a content
 * provider that reports a 300 MB video and checks that readChatMediaDraft refuses it from the
 * reported size alone, without opening its stream.
 */
package com.pelvania.mobile.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pelvania.mobile.app.clickComposeNode
import com.pelvania.mobile.testing.LoopbackBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The pair chat screen over ChatViewModel, ChatRepository and a loopback server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatScreenTest {
    /**
     * Only /messages/text gets a real answer: message m1 in thread t1 with clientMessageId c1,
     * which is the id the repository's factory hands out. Every other path gets an empty object.
     */
    private val backend = LoopbackBackend(respond = { r ->
        if (r.path.startsWith("/messages/text")) {
            """{"message":{"id":"m1","threadId":"t1","clientMessageId":"c1","senderAccountId":"me","text":"on my way","kind":"text","createdAt":"2026-01-01T00:01:00Z"}}"""
        } else {
            "{}"
        }
    })
    /**
     * The mirror lives in this field and reaches the repository only through the reader and saver
     * lambdas.
     */
    private var mirror = ChatMirrorSnapshot()

    @After fun close() = backend.close()

    @Test
    fun composerSendsTheTypedTextAndTheThreadShowsIt() {
        val api = backend.apiClient
        // A fixed space "s1" and client id "c1" make both the posted body and the returned message
        // predictable.
        val repository = ChatRepository(
            currentSessionReader = { backend.session },
            activeSpaceIdReader = { "s1" },
            mirrorReader = { mirror },
            mirrorSaver = { mirror = it },
            clientMessageIdFactory = { "c1" },
            sendTextCall = { session, threadId, text, clientMessageId, quoteId ->
                val raw = api.postAuthorizedJson(session, "/messages/text", ChatRepository.buildCreateTextMessageBody(threadId, "s1", text, clientMessageId, quoteId))
                ChatRepository.parseServerMessageItem(threadId, JSONObject(raw).getJSONObject("message"), allowThreadMismatch = true)!!
            },
        )
        val viewModel = ChatViewModel.factory(repository).create(ChatViewModel::class.java)
        val hello = ChatMessageItem("t1", "m0", null, senderAccountId = "peer", body = "hello", createdAt = "2026-01-01T00:00:00Z")
        // The state is seeded directly with account "me", thread t1 and one peer message m0, so
        // the sent message should be added after it.
        viewModel.updateChatState { it.copy(currentAccountId = "me", threadId = "t1", items = listOf(hello)) }
        viewModel.updateComposerText("on my way")
        // ChatScreen takes a CoReadingViewModel as well, built here over the application's
        // repository and audio recorder.
        val coReading = CoReadingViewModel(CoReadingRepository.fromContext(RuntimeEnvironment.getApplication()), AndroidCoReadingAudioRecorder(RuntimeEnvironment.getApplication()))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            ChatScreen(viewModel, coReading, "我", null, "TA", null, isActiveSurface = false)
        }

        activity.clickComposeNode("发送")

        // The send completes asynchronously. Each pass sleeps 20 ms and idles the main looper, for
        // up to 5 s or until m1 is in state; the assertions then run whether or not it arrived.
        val deadline = System.currentTimeMillis() + 5_000
        while (viewModel.state.value.items.none { it.messageId == "m1" } && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            org.robolectric.Shadows.shadowOf(activity.mainLooper).idle()
        }
        assertTrue(backend.lines.any { it.startsWith("POST /messages/text") && "on my way" in it })
        // m0 is kept and m1 comes after it, so the server's message is added to the thread and
        // replaces nothing.
        assertEquals(listOf("m0", "m1"), viewModel.state.value.items.map { it.messageId })
    }

    @Test
    fun aPickedVideoOverTheLimitIsRejectedBeforeItIsRead() {
        val context = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("content://chat.test.media/video/1")
        Robolectric.setupContentProvider(LongVideoProvider::class.java, "chat.test.media")
        var opened = false
        // The supplier sets opened if anything reads the video; it has to stay false because the
        // size check comes first.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { opened = true; ByteArray(0).inputStream() }

        assertEquals("选择的媒体不能超过 64 MB。", readChatMediaDraft(context, uri).exceptionOrNull()?.message)
        assertFalse(opened)
    }

    /** A picked 300 MB video, as the media picker describes it. */
    class LongVideoProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "video/mp4"
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
            MatrixCursor(projection).apply { addRow(projection!!.map { if (it == OpenableColumns.SIZE) 300L * 1024 * 1024 else "long.mp4" }) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
