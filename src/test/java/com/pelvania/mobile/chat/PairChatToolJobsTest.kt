package com.pelvania.mobile.chat

import backend.ChatArea
import backend.json
import backend.str
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.settleUntil
import com.pelvania.mobile.testing.BoundPair
import com.pelvania.mobile.testing.launchBound
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The ＋ panel's chat tools, tapped through MainActivity against the stand-in; the partner answers over HTTP. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PairChatToolJobsTest {
    private fun BoundPair.tool(vararg path: String) = path.forEach { activity.press(it) }

    private fun BoundPair.card(kind: String) = settleUntil { stored().any { it.kind == kind } }.let { stored().last { it.kind == kind } }

    private val ChatArea.Message.question get() = (metadata!!["revision"] as JsonObject).str("question")!!

    @Test
    fun topicCardQuizWheelAndMediator() {
        val pair = AppStart.launchBound()
        pair.openChat()
        val a = pair.activity
        // 今日话题 from the 灵伴 sheet (＋ → 表情), then 换一个 commits the next revision.
        pair.tool("＋", "表情", "今日话题")
        val first = pair.card("today-topic-card").question
        assertTrue(shows(a, first))
        a.press("换一个")
        assertTrue(settleUntil { pair.card("today-topic-card").question != first })
        assertTrue(shows(a, pair.card("today-topic-card").question))

        // 默契问答: the partner answers over HTTP, then I answer in the dialog and both answers are revealed.
        pair.tool("＋", "默契问答")
        val quizId = pair.card("tacit-quiz-card").metadata!!.str("quizSessionId")
        val session = (pair.partner.call("GET", "/tacit-quiz/sessions/$quizId")["quiz"] as JsonObject)["session"] as JsonObject
        val option = ((session["question"] as JsonObject)["options"] as JsonArray).first() as JsonObject
        pair.partner.call("POST", "/tacit-quiz/sessions/$quizId/answers", json("selectedOptionId" to option.str("optionId")))
        assertTrue(shows(a, "打开"))
        a.press("打开")
        assertTrue(shows(a, option.str("text")!!))
        a.press(option.str("text")!!)
        a.press("提交")
        assertTrue(shows(a, "TA：" + option.str("text")))
        assertTrue(shows(a, "我：" + option.str("text")))
        a.press("关闭")

        // 双人转盘: the server draws, the partner's app is told to animate it.
        pair.tool("＋", "双人转盘")
        val wheel = pair.card("decision-wheel-card")
        assertTrue((wheel.extra!!["result"] as JsonObject).str("selectedAccountId") in listOf(pair.me.accountId, pair.partner.accountId))
        assertTrue(synchronized(AppStart.backend) { AppStart.backend.queues[pair.partner.accountId].orEmpty().any { it.topic == "decision_wheel.animation_ready" } })

        // 小中间人 from the 灵伴 sheet: the mediator's message comes into the thread.
        pair.tool("＋", "表情", "小中间人")
        assertEquals("agent", pair.card("ai-message").senderType)
        assertTrue(shows(a, "小中间人来了"))
    }
}
