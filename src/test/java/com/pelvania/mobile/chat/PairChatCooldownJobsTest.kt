package com.pelvania.mobile.chat

import backend.json
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.settleUntil
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.launchBound
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The mediator's cool-down: I propose in the app, the partner accepts over HTTP, both say ready, then the aftercare choice. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PairChatCooldownJobsTest {
    @Test
    fun cooldownProposedAcceptedEndedThenAftercare() {
        val pair = AppStart.launchBound()
        val a = pair.activity
        pair.openChat()
        assertTrue(shows(a, "＋"))
        listOf("＋", "表情", "降温", "冷静 5 分钟").forEach { a.press(it) }
        assertTrue(shows(a, "冷静一下的提议（5 分钟）"))
        val cooldown = synchronized(AppStart.backend) { chatArea.cooldowns.values.single() }
        assertEquals(5L, cooldown.minutes)

        pair.partner.call("POST", "/mediator-cooldown-proposals/${cooldown.id}/actions", json("action" to "accept"))
        // The mediator's line in the thread refreshes the open chat, whose projection now shows the running cool-down.
        assertTrue(shows(a, "我准备好了"))
        // The planned end shows as a chat time, not the raw timestamp.
        assertTrue(a.texts().toString(), a.texts().any { Regex("冷静中，预计 \\d\\d:\\d\\d 结束").matches(it) })
        a.press("我准备好了")
        assertTrue(settleUntil { synchronized(AppStart.backend) { pair.me.accountId in cooldown.ready } })
        pair.partner.call("POST", "/mediator-cooldown-sessions/${cooldown.id}/ready-to-end", json())
        assertTrue(shows(a, "冷静结束了，现在想怎么做？"))
        a.press("想聊聊")
        assertTrue(settleUntil { synchronized(AppStart.backend) { cooldown.mediation.aftercare!!.second[pair.me.accountId] == "want_contact" } })
    }
}
