/*
 * Builds ChatRepository only from lambdas: a fixed signed-in session, an in-memory mirror, and a
 * page loader that records its arguments and returns one message. The test checks that opening a
 * thread reads the newest page, mirrors it, and can restore it from that mirror.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatRepositoryThreadTest {
    /**
     * A session at the COMPLETE stage, with empty expiry strings, as read by currentSessionReader.
     */
    private val session = NativeAuthSessionSnapshot(
        baseUrl = "http://localhost", accessToken = "a", refreshToken = "r", accountId = "me",
        endpointId = "e1", expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE, rawJson = "{}",
    )
    private val message = ChatMessageItem(threadId = "t1", messageId = "m1", clientMessageId = null, body = "hello", createdAt = "2026-01-01T00:00:00Z")

    @Test
    fun openingTheThreadReadsTheNewestPageAndMirrorsIt() = runBlocking {
        val requests = mutableListOf<List<Any?>>()
        var mirror = ChatMirrorSnapshot()
        val repository = ChatRepository(
            currentSessionReader = { session },
            mirrorReader = { mirror },
            mirrorSaver = { mirror = it },
            loadMessagePageCall = { _, threadId, cursor, limit, order ->
                requests += listOf(threadId, cursor, limit, order)
                ChatHistoryPage(items = listOf(message), nextCursor = "c2")
            },
        )
        // The padded id " t1 " is trimmed: the single page request is thread t1, a null cursor
        // (the newest page), a limit of 50 and order "desc".
        val state = repository.loadThread(" t1 ")
        assertEquals(listOf(listOf("t1", null, 50, "desc")), requests)
        assertEquals(listOf("m1"), state.items.map { it.messageId })
        assertEquals("t1", mirror.threadId)
        // The restore is served from the mirror variable that mirrorSaver wrote during loadThread.
        assertEquals(listOf("m1"), repository.restoreMirroredThread("t1")?.items?.map { it.messageId })
    }
}
