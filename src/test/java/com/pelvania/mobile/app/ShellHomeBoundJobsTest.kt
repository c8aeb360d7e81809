/*
 * End-to-end tests on MainActivity launched as a bound pair through AppStart.launchBound, run on a
 * fixed 411×891 dp xxhdpi screen with native graphics. Each test taps by label, waits with the
 * settle helpers, and then checks either on-screen texts or what the backend recorded. Album
 * entrances are opened one at a time and closed with back. Ring levels are checked by the GET
 * requests they trigger, not by drawn values.
 */
package com.pelvania.mobile.app

import backend.HomeArea
import com.pelvania.mobile.MainActivity
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.AppStart.laidOut
import com.pelvania.mobile.testing.launchBound
import com.pelvania.mobile.testing.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Home, 回忆册, the relationship ring and navigation targets for a pair bound through the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ShellHomeBoundJobsTest {
    /**
     * First waits with settleUntil's default limit, then once more with a limit of 3000, forcing
     * layout each round; the failure message lists every current text.
     */
    private fun MainActivity.sees(text: String) = assertTrue("$text in ${texts()}", AppStart.settleUntil { texts().any { text in it } } || AppStart.settleUntil(3000) { laidOut(); texts().any { text in it } })

    /**
     * A level counts as loaded once a recorded request starts with GET
     * /relationship-ring?viewLevel=<level> and contains " 200".
     */
    private fun ringLoads(level: String) =
        AppStart.settleUntil { AppStart.backend.requests().any { it.startsWith("GET /relationship-ring?viewLevel=$level") && " 200" in it } }

    @Test
    fun homeShowsTheBindingAndEveryAlbumEntranceOpens() {
        val a = AppStart.launchBound().activity
        a.tap("首页")
        a.sees("你们都在这里")
        a.sees("今日能量 0")
        a.tap("回忆册")
        // Maps each entrance label, tapped as 打开<entry>, to a text that its screen shows.
        val screens = mapOf(
            "关系手账" to "关系说明书", "聆伴日记" to "动态加载不完整，请稍后再试。", "收藏" to "只对你可见的聊天收藏",
            "小记" to "只对你可见，包含聆伴整理的小记正文", "关系年轮" to "同拍：", "哄哄券" to "总记录", "共读记录" to "共读收藏",
        )
        for ((entry, shown) in screens) {
            a.tap("打开$entry")
            a.sees(shown)
            // Back plus a settle of 1000 returns to the album before the next entrance is tapped.
            a.onBackPressedDispatcher.onBackPressed()
            AppStart.settle(1000)
        }
    }

    @Test
    fun ringLoadsEachLevelAndTakesFeedback() {
        val pair = AppStart.launchBound()
        val a = pair.activity
        a.tap("首页")
        a.tap("回忆册")
        a.tap("打开关系年轮")
        // Opening the ring loads the year level first; the 月 and 周 chips then request month and
        // week.
        assertTrue(ringLoads("year"))
        a.sees("小满 · 阿远")
        a.sees("同拍：")
        a.tap("月")
        assertTrue(ringLoads("month"))
        a.sees("同拍：")
        a.tap("周")
        assertTrue(ringLoads("week"))
        a.sees("同拍：")
        a.tap("数值不对")
        a.sees("已收到你的反馈。")
        // The feedback reason is stored as a JSON string, so its surrounding quotes are trimmed
        // before comparing.
        assertEquals("数值不对", AppStart.backend.area<HomeArea>().feedback.last()["reason"].toString().trim('"'))
    }

    @Test
    fun navigationTargetsOpenTheRingLevelHandbookAndContract() {
        val a = AppStart.launchBound().activity
        // Targets go straight into the live activity's shell view model, with no tap; the week
        // level is confirmed by its request.
        a.mobileAppShellViewModel.requestNavigation(MobileAppNavigationTarget.RelationshipRing(level = "week"))
        assertTrue(ringLoads("week"))
        a.onBackPressedDispatcher.onBackPressed()
        AppStart.settle(1000)
        a.mobileAppShellViewModel.requestNavigation(MobileAppNavigationTarget.RelationshipHandbook())
        a.sees("关系说明书")
        a.onBackPressedDispatcher.onBackPressed()
        AppStart.settle(1000)
        // The contract target with id task1 opens the task list headed 全部进行中任务.
        a.mobileAppShellViewModel.requestNavigation(MobileAppNavigationTarget.PelvaniaContract("task1"))
        a.sees("全部进行中任务")
    }
}
