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

/** Saving from chat, then 回忆册 → 收藏 / 小记. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SavedContentJobsTest {
    @Test
    fun savedFromChatListsInMemoryAlbum() {
        val pair = AppStart.launchBound()
        pair.partnerSays("周末去看海")
        pair.openChat()
        assertTrue(shows(pair.activity, "周末去看海"))
        pair.activity.press("周末去看海", long = true)
        pair.activity.press("收藏")
        pair.activity.press("周末去看海", long = true)
        pair.activity.press("存为笔记")
        pair.activity.click("首页")
        pair.activity.click("回忆册")
        pair.activity.press("收藏")
        assertTrue(pair.activity.texts().toString(), shows(pair.activity, "周末去看海"))
    }
}
