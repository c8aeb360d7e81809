/*
 * Runs end-to-end UI tests of the companion probe on a bound pair launched by `AppStart`. The
 * partner creates and sends a probe over HTTP, and the app under test then opens its AI chat and
 * waits for the probe card. Each test acts on that card or on the probe screen through the UI,
 * then reads the thread back through the partner's HTTP view to check the statuses and bodies the
 * server stored.
 */
package com.pelvania.mobile.chat

import backend.json
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.AppStart.type
import com.pelvania.mobile.testing.BoundPair
import com.pelvania.mobile.testing.launchBound
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Companion probe (探探): the partner probes over HTTP; the AI chat shows it, and 探探 opens from there. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CompanionProbeJobsTest {
    /**
     * Sending a probe takes two steps: create a candidate with the body in this space, then send
     * that candidate by id. The thread id comes from the send response, and any missing field
     * fails the test through `!!`.
     */
    private fun BoundPair.probe(body: String): String {
        val candidate = partner.call("POST", "/companion-probe-candidates", json("spaceId" to spaceId, "body" to body))["candidate"]!!.jsonObject
        val id = candidate["id"]!!.jsonPrimitive.content
        return partner.call("POST", "/companion-probe-candidates/$id/send", json("candidateId" to id))["thread"]!!.jsonObject["id"]!!.jsonPrimitive.content
    }

    /**
     * Taps the chat tab, waits for the 聆伴 entry, opens it, and waits until the card title and the
     * probe body are both on screen. Each assertion's message is the current screen text, which
     * shows what was visible when a wait timed out.
     */
    private fun BoundPair.openAiChatWithProbe(body: String): String {
        val threadId = probe(body)
        activity.click("聊天")
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "聆伴" in activity.texts() })
        activity.click("聆伴")
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "收到一张探探卡" in activity.texts() && body in activity.texts() })
        return threadId
    }

    /**
     * Reads the thread and its turns as the partner sees them.
     */
    private fun BoundPair.partnerSees(threadId: String) = partner.call("GET", "/companion-probes/$threadId")

    /** 先不回 on the AI chat's card declines the turn: the thread closes for both and the card goes. */
    @Test
    fun declineFromTheAiChatCard() {
        val pair = AppStart.launchBound()
        val threadId = pair.openAiChatWithProbe("今晚想一起散步吗")
        pair.activity.click("先不回")
        // Declining must remove the card from the AI chat before the server state is checked.
        assertTrue(pair.activity.texts().toString(), AppStart.settleUntil { "收到一张探探卡" !in pair.activity.texts() })
        val seen = pair.partnerSees(threadId)
        // The thread closes as declined for both sides, and its only turn is marked declined.
        assertEquals("closed_declined", seen["thread"]!!.jsonObject["status"]!!.jsonPrimitive.content)
        assertEquals("declined", seen["turns"]!!.jsonArray.single().jsonObject["status"]!!.jsonPrimitive.content)
    }

    /** 回一句 opens 探探 on the thread; a reply written there reaches the partner as the next turn. */
    @Test
    fun replyFromTheProbeScreen() {
        val pair = AppStart.launchBound()
        val threadId = pair.openAiChatWithProbe("周末去看海吗")
        pair.activity.click("回一句")
        // 回一句 opens the probe screen on the first round trip, shown as 1/10.
        assertTrue(pair.activity.texts().toString(), AppStart.settleUntil { "探探往返 · 1/10" in pair.activity.texts() })
        pair.activity.type("探探正文", "好呀，周六上午")
        // The first 发送 turns the typed text into a reply candidate, and the second 发送 sends that
        // candidate, which moves the counter to 2/10.
        pair.activity.click("发送")
        assertTrue(pair.activity.texts().toString(), AppStart.settleUntil { "回复候选" in pair.activity.texts() })
        pair.activity.click("发送")
        assertTrue(pair.activity.texts().toString(), AppStart.settleUntil { "探探往返 · 2/10" in pair.activity.texts() })
        val turns = pair.partnerSees(threadId)["turns"]!!.jsonArray.map { it.jsonObject }
        // The partner's original turn becomes replied, and the new turn carrying the typed text
        // awaits the partner's action.
        assertEquals(listOf("replied", "awaiting_action"), turns.map { it["status"]!!.jsonPrimitive.content })
        assertEquals("好呀，周六上午", turns.last()["body"]!!.jsonPrimitive.content)
    }

    /** A reply candidate edited in its field before sending reaches the partner as edited. */
    @Test
    fun editedReplyCandidateIsWhatThePartnerGets() {
        val pair = AppStart.launchBound()
        val threadId = pair.openAiChatWithProbe("周末去看海吗")
        pair.activity.click("回一句")
        assertTrue(pair.activity.texts().toString(), AppStart.settleUntil { "探探往返 · 1/10" in pair.activity.texts() })
        pair.activity.type("探探正文", "好呀，周六上午")
        pair.activity.click("发送")
        assertTrue(pair.activity.texts().toString(), AppStart.settleUntil { "回复候选" in pair.activity.texts() })
        // Overwrites the candidate's field with different text, so the partner must receive this
        // edited text rather than what was typed in 探探正文.
        pair.activity.type("回复正文", "好呀，周日下午")
        pair.activity.click("发送")
        assertTrue(pair.activity.texts().toString(), AppStart.settleUntil { "探探往返 · 2/10" in pair.activity.texts() })
        val turns = pair.partnerSees(threadId)["turns"]!!.jsonArray.map { it.jsonObject }
        assertEquals("好呀，周日下午", turns.last()["body"]!!.jsonPrimitive.content)
    }
}
