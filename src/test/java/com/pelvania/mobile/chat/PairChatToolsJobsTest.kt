package com.pelvania.mobile.chat

import backend.json
import backend.str
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.launchBound
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The chat tools (topic card, tacit quiz, decision wheel, mediator) and the pet avatar interaction. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PairChatToolsJobsTest {
    @Test
    fun chatToolsRunForBothSides() {
        val pair = AppStart.launchBound()
        pair.openChat()
        val tool = { command: PairChatPelvaniaCommand -> pair.activity.click("＋"); pair.activity.click(command.label) }

        tool(PairChatPelvaniaCommand.TODAY_TOPIC)
        assertTrue(pair.activity.texts().toString(), shows(pair.activity, "今日话题"))
        val first = pair.stored().last { it.kind == "today-topic-card" }.metadata!!.str("cardId")
        pair.activity.press("换一个", long = false)
        assertTrue(AppStart.settleUntil { pair.stored().last { it.kind == "today-topic-card" }.stateVersion == 2L })
        assertEquals(first, pair.stored().last { it.kind == "today-topic-card" }.metadata!!.str("cardId"))

        tool(PairChatPelvaniaCommand.TACIT_QUIZ)
        val quizId = AppStart.run { settleUntil { pair.stored().any { it.kind == "tacit-quiz-card" } }; pair.stored().last().metadata!!.str("quizSessionId") }
        pair.partner.call("POST", "/tacit-quiz/sessions/$quizId/answers", json("selectedOptionId" to "o0"))
        pair.activity.press("打开", long = false)
        val quiz = pair.me.call("GET", "/tacit-quiz/sessions/$quizId")
        assertTrue(quiz.toString(), "partnerAnswered\":true" in quiz.toString())

        tool(PairChatPelvaniaCommand.DECISION_WHEEL)
        assertTrue(AppStart.settleUntil { pair.stored().any { it.kind == "decision-wheel-card" } })

        tool(PairChatPelvaniaCommand.MEDIATE)
        assertTrue(AppStart.settleUntil { pair.stored().any { it.senderAccountId == "pelvania" } })
        assertTrue(pair.activity.texts().toString(), shows(pair.activity, "小中间人来了"))
        pair.activity.press("灵", long = false)
        assertTrue(AppStart.settleUntil { pair.stored().any { it.kind == "emotion-ping" && it.metadata?.str("interactionKind") == "miss" } })
    }
}
