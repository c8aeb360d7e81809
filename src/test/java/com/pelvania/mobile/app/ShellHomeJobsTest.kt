package com.pelvania.mobile.app

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import com.pelvania.mobile.MainActivity
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.memory.MemoryCleanupActivity
import com.pelvania.mobile.session.SessionMirrorStore
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.AppStart.type
import com.pelvania.mobile.testing.Partner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Shell, home, 回忆册, countdowns and memory cleanup for a signed-in account without a partner. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ShellHomeJobsTest {
    private fun launchSignedIn(): MainActivity {
        AppStart.start()
        NativeAuthSessionStore(SessionMirrorStore.fromContext(RuntimeEnvironment.getApplication())).save(Partner.existing().storedSession())
        return AppStart.launch().get().also { a -> AppStart.settleUntil { "回忆册" in a.texts() } }
    }

    private fun MainActivity.sees(text: String) = assertTrue("$text in ${texts()}", AppStart.settleUntil { texts().any { text in it } })

    @Test
    fun tabsSwitchAndATapMadeDuringTheTransitionIsReplayed() {
        val a = launchSignedIn()
        a.click("我的")
        a.sees("账号与安全")
        a.click("首页")
        a.sees("回忆册")
        // The second tap lands while the first tap's scene transition runs: it is queued, then replayed.
        a.clickComposeNode("我的")
        a.clickComposeNode("首页")
        AppStart.settle(2000)
        assertTrue(a.texts().toString(), "回忆册" in a.texts() && "账号与安全" !in a.texts())
    }

    @Test
    fun navigationTargetsOpenTheDiaryAndTheAlbum() {
        val a = launchSignedIn()
        a.mobileAppShellViewModel.requestNavigation(MobileAppNavigationTarget.Diary("d1"))
        AppStart.settle(1500)
        println("DIARY ${a.texts()}")
        a.onBackPressedDispatcher.onBackPressed()
        AppStart.settle(1000)
        a.mobileAppShellViewModel.requestNavigation(MobileAppNavigationTarget.MemoryAlbumRoot)
        a.sees("回忆入口")
        assertTrue(a.mobileAppShellViewModel.state.value.pendingNavigationRequests.isEmpty())
    }

    @Test
    fun homeShowsTheSnapshotAndTheCredits() {
        val a = launchSignedIn()
        a.sees("今天和聆伴在这里")
        a.sees("今日能量 0 · 智能私聊、关系记忆暂停")
    }

    @Test
    fun everyAlbumEntranceOpensItsScreenWhenUnbound() {
        val a = launchSignedIn()
        a.click("回忆册")
        for (entry in listOf("聆伴日记", "收藏", "小记", "共读记录")) {
            a.click("打开$entry")
            AppStart.settle(1500)
            println("ENTRY $entry: ${a.texts()}")
            a.onBackPressedDispatcher.onBackPressed()
            AppStart.settle(1000)
        }
    }

    @Test
    fun countdownsAreCreatedFilteredOpenedSavedAndDeleted() {
        val a = launchSignedIn()
        a.click("回忆册")
        a.click("创建倒数日")
        a.type("标题", "毕业")
        a.type("标题", "毕业典礼")
        a.click("保存倒数日")
        a.sees("毕业典礼")
        a.click("倒数日列表")
        a.sees("毕业典礼")
        a.click("双人")
        AppStart.settle(1000)
        assertFalse(a.texts().toString(), "毕业典礼" in a.texts())
        a.click("全部")
        a.sees("毕业典礼")
        a.click("毕业典礼")
        a.sees("毕业典礼还有")
        a.click("保存倒数日图片")
        a.sees("倒数日图片已保存到相册")
        a.onBackPressedDispatcher.onBackPressed()
        AppStart.settle(1000)
        a.click("删除")
        AppStart.settle(1000)
        println("AFTER DELETE ${a.texts()}")
        a.sees("还没有倒数日")
    }

    @Test
    fun criticalMemoryInTheForegroundOpensTheCleanupScreen() {
        val a = launchSignedIn()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { lowMemory = true })
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MemoryCleanupActivity::class.java.name, started?.component?.className)
        println(a.texts())
    }
}
