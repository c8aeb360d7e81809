/*
 * Checks chat rules that need no server. ChatRealtimeMerger joins a current list with incoming
 * items, matching a server copy to its pending placeholder and keeping pending sends last. A
 * cooldown error body becomes a locked chat state that unlocks once it has an actual end. A
 * busy-send reply is parsed into a decision, and other bodies give null. item builds a minimal
 * ChatMessageItem so each case changes only ids, send state or ordering fields.
 */
package com.pelvania.mobile.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PairChatRulesTest {
    private fun item(messageId: String, clientMessageId: String?, sendState: String, body: String = "hi") =
        ChatMessageItem(
            threadId = "t1",
            messageId = messageId,
            clientMessageId = clientMessageId,
            body = body,
            createdAt = "2026-01-01T00:00:00Z",
            sendState = sendState,
        )

    @Test
    fun serverCopyReplacesThePendingPlaceholderOfTheSameSend() {
        // Both items share clientMessageId c1, so the sent copy takes the place of the placeholder
        // and the list keeps one item.
        val merged = ChatRealtimeMerger().merge(
            listOf(item("pending-c1", "c1", "pending")),
            listOf(item("m1", "c1", "sent")),
        )
        assertEquals(1, merged.size)
        assertEquals("sent", merged.single().sendState)
    }

    @Test
    fun pendingMessageStaysBelowSentOnesWhenTheDeviceClockIsBehind() {
        // The sent item is five seconds later than the pending one's timestamp and has an
        // activitySequence. The pending send is still ordered after it, so a lagging device clock
        // cannot lift it above sent messages.
        val sent = item("m1", null, "sent").copy(createdAt = "2026-01-01T00:00:05Z", activitySequence = 1)
        val merged = ChatRealtimeMerger().merge(listOf(sent), listOf(item("pending-c2", "c2", "pending")))
        assertEquals(listOf("m1", "pending-c2"), merged.map { it.messageId })
    }

    @Test
    fun coolDownLocksTheChatUntilItEnds() {
        val details = parseCooldownActiveDetails(
            """{"details":{"cooldownSession":{"cooldownSessionId":"s1","durationMinutes":20,""" +
                """"status":"active","plannedEndAt":"2026-01-01T00:20:00Z"}}}""",
        )!!
        val locked = pairChatSkillUiStateFromCooldown(details)
        assertTrue(locked.isChatLocked)
        assertTrue(locked.promptText!!.isNotBlank())
        // Setting actualEndAt alone is enough to unlock the chat; plannedEndAt stays in the
        // future.
        val ended = locked.copy(cooldownSession = locked.cooldownSession!!.copy(actualEndAt = "2026-01-01T00:10:00Z"))
        assertFalse(ended.isChatLocked)
        // A body without the cooldown details parses to null, not to an unlocked state.
        assertNull(parseCooldownActiveDetails("""{"error":"other"}"""))
    }

    @Test
    fun busyDecisionIsReadFromTheSendResponse() {
        val decision = parseBusySendDecision(
            """{"decision":{"decisionId":"d1","busyStatusId":"b1","threadId":"t1","status":"pending",""" +
                """"candidate":{"kind":"text","text":"hi"},"allowedActions":["buffer","send_now"]}}""",
        )!!
        assertEquals("d1", decision.decisionId)
        assertEquals(listOf("buffer", "send_now"), decision.allowedActions)
        assertEquals("hi", decision.candidate?.text)
        // A normal message reply, and text that is not JSON, both give null rather than throwing.
        assertNull(parseBusySendDecision("""{"message":{"messageId":"m1"}}"""))
        assertNull(parseBusySendDecision("not json"))
    }
}
