/*
 * Checks how ChatRepository, PairChatInteractionRepository and PairChatSkillRepository react when
 * their injected server call refuses or replies with the wrong thing. Each repository gets a
 * lambda in place of the network. The lambda records what it was asked and then throws or replies,
 * so a test can check both the outcome and the number of calls made. The sent list collects text
 * sends in the first test and busy-decision posts in the third.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PairChatSendRulesTest {
    /**
     * The session comes from a loopback server that is closed straight away; every call here goes
     * through a lambda, so no request reaches a server.
     */
    private val session = LoopbackBackend().also { it.close() }.session
    private val sent = mutableListOf<String>()

    /**
     * Every send records its raw text and then throws the given error. clientMessageIdFactory
     * gives "c1", so a kept placeholder is named pending-c1.
     */
    private fun chat(error: NativeAuthApiException) = ChatRepository(
        currentSessionReader = { session },
        mirrorReader = { ChatMirrorSnapshot() },
        mirrorSaver = {},
        clientMessageIdFactory = { "c1" },
        sendTextCall = { _, _, text, _, _ -> sent += text; throw error },
    )

    @Test
    fun coolDownAndBusyRefusalsDropThePlaceholderAndKeepTheDraft() {
        // Status 409 together with the code pair_chat_cooldown_active and cooldown details is what
        // turns a refusal into ChatCooldownActiveException.
        val cooldown = NativeAuthApiException(
            409, "cooling", "pair_chat_cooldown_active",
            """{"details":{"cooldownSession":{"cooldownSessionId":"s1","durationMinutes":5,"status":"active","plannedEndAt":"x"}}}""",
        )
        val locked = assertThrows(ChatCooldownActiveException::class.java) {
            runBlocking { chat(cooldown).sendText("t1", emptyList(), "hey", null, null) {} }
        }
        // On a cooldown the placeholder is dropped, so the returned state is empty.
        assertTrue(locked.state.items.isEmpty())
        assertEquals("s1", locked.cooldownSession.cooldownSessionId)

        // A 202 with busy_decision_required makes the repository parse the decision from the body
        // instead of treating it as a sent message.
        val busy = NativeAuthApiException(202, "busy", "busy_decision_required", """{"decision":{"decisionId":"d1","allowedActions":["buffer"]}}""")
        val decision = assertThrows(ChatBusyDecisionRequiredException::class.java) {
            runBlocking { chat(busy).sendText("t1", emptyList(), " hey ", null, null) {} }
        }
        assertTrue(decision.state.items.isEmpty())
        // The draft comes back trimmed to "hey" even though " hey " was sent, together with the
        // client message id so the send can be completed later.
        assertEquals(listOf("d1", "hey", "c1"), listOf(decision.decision.decisionId, decision.draftText, decision.clientMessageId))

        // Any other refusal keeps the pending placeholder for a retry; a 409 with another code is one of them.
        val other = assertThrows(ChatSendTextException::class.java) {
            // Status 409 with the code "other" is handled like any other failure: the placeholder
            // pending-c1 is kept.
            runBlocking { chat(NativeAuthApiException(409, "conflict", "other")).sendText("t1", emptyList(), "hey", null, null) {} }
        }
        assertEquals(listOf("pending-c1"), other.state.items.map { it.messageId })
        assertThrows(IllegalArgumentException::class.java) {
            // A blank text is refused with IllegalArgumentException before sendTextCall runs.
            runBlocking { chat(cooldown).sendText("t1", emptyList(), "   ", null, null) {} }
        }
        // Three sends were recorded, "hey", " hey " and "hey"; the blank one added none, which
        // shows the check happens before the call.
        assertEquals(3, sent.size)
    }

    @Test
    fun rejectedInteractionIsRetriedOnceWithoutTheThreadOnlyOnA400() = runBlocking<Unit> {
        val threads = mutableListOf<String?>()
        // The lambda records each threadId it gets and rejects with the given status while a
        // threadId is present; a call with no threadId succeeds.
        fun repository(status: Int) = PairChatInteractionRepository(
            currentSessionReader = { session },
            currentSpaceIdReader = { "s1" },
            acceptInteractionCall = { _, _, _, _, _, _, threadId, _ ->
                threads += threadId
                if (threadId != null) throw NativeAuthApiException(status, "rejected")
                parseInteractionReceipt("""{"interactionId":"x","spaceId":"s1","kind":"pat","route":"r","expiresAt":"x","acceptedAt":"x"}""")
            },
        )
        // With status 400, the call with t1 fails and is retried once with threadId null, which
        // succeeds: two recorded calls.
        repository(400).sendInteraction(PairChatInteractionType.PAT, PairChatInteractionSource.MESSAGE_QUICK_SEND, threadId = "t1")
        assertEquals(listOf("t1", null), threads)
        assertThrows(NativeAuthApiException::class.java) {
            // A 500 is not retried: only one more t1 call is recorded, and the error reaches the
            // caller.
            runBlocking { repository(500).sendInteraction(PairChatInteractionType.PAT, PairChatInteractionSource.MESSAGE_QUICK_SEND, threadId = "t1") }
        }
        assertEquals(listOf("t1", null, "t1"), threads)
        // A space other than the current one is refused before any request.
        assertThrows(IllegalStateException::class.java) {
            // preferredSpaceId s2 does not match the current space s1, so IllegalStateException is
            // thrown before the call, and the count below stays at 3.
            runBlocking { repository(400).sendInteraction(PairChatInteractionType.PAT, PairChatInteractionSource.MESSAGE_QUICK_SEND, preferredSpaceId = "s2") }
        }
        assertEquals(3, threads.size)
    }

    @Test
    fun busyDecisionAnswerMustNameTheDecisionActedOn() = runBlocking<Unit> {
        var reply = """{"decision":{"decisionId":"d1"}}"""
        // The lambda records "path key" for each post and returns whatever reply holds at that
        // moment.
        val repository = PairChatSkillRepository(
            currentSessionReader = { session },
            postCanonicalBusyJson = { _, path, _, headers -> sent += "$path ${headers["Idempotency-Key"]}"; reply },
        )
        // " d1 " is trimmed before it goes into the path, and the idempotency key goes in as a
        // header.
        repository.sendBusyDecisionNow(" d1 ", idempotencyKey = "k")
        assertEquals(listOf("/busy-decisions/d1/send-now k"), sent)
        reply = """{"decision":{"decisionId":"d2"}}"""
        // The reply names d2 instead of the d1 that was acted on, so the answer is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { repository.sendBusyDecisionNow("d1") } }
        // A blank idempotency key is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.sendBusyDecisionNow("d1", idempotencyKey = " ") } }
    }

    @Test
    fun serverCardsOutsideTheirContractAreRefused() {
        // The fields every card shares; the string ends in a comma so each case can append its
        // availability and action fields.
        val base = """"cardId":"tc1","spaceId":"s1","threadId":"t1","messageId":"m1","title":"今日话题","lifecycleStatus":"active",""" +
            """"createdByAccountId":"me","createdAt":"x","originalAppendSequence":1,"lastActivityAt":"x",""" +
            """"lastActivityActorAccountId":"me","activitySequence":1,"stateVersion":1,"replacementCount":0,"""
        // A taken-down card with no allowed actions parses, and its question is null.
        val takedown = parseTodayTopicCard("""{$base"contentAvailability":"content_takedown","replacementsRemaining":0,"allowedActions":[]}""")
        assertEquals(null, takedown.question)
        assertThrows(IllegalArgumentException::class.java) {
            // A taken-down card that still offers replace breaks the card's rules and is refused.
            parseTodayTopicCard("""{$base"contentAvailability":"content_takedown","replacementsRemaining":0,"allowedActions":["replace"]}""")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // An unknown field, here extra, makes the decision-wheel parse fail.
            parseDecisionWheelMessage("""{"spaceId":"s1","extra":1}""")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A blank intentId is refused when the tone reply is parsed.
            parseTonePreSendResponse("""{"intent":{"intentId":" ","threadId":"t1","status":"ready"}}""")
        }
    }
}
