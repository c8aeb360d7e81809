package com.pelvania.mobile.app

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import androidx.test.platform.app.InstrumentationRegistry
import backend.CommerceArea
import backend.json
import com.pelvania.mobile.MainActivity
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.media.QrScanActivity
import com.pelvania.mobile.memory.MemoryCleanupActivity
import com.pelvania.mobile.session.SessionMirrorStore
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.AppStart.type
import com.pelvania.mobile.testing.Partner
import com.pelvania.mobile.testing.AppStart.laidOut
import com.pelvania.mobile.testing.tap
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Shell, home, 回忆册, countdowns and memory cleanup for a signed-in account without a partner. */
// The shell keeps some navigation state in file-level fields, which outlive a test: the test that
// leaves a pushed surface open runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ShellHomeJobsTest {
    private fun launchSignedIn(): MainActivity {
        AppStart.start()
        NativeAuthSessionStore(SessionMirrorStore.fromContext(RuntimeEnvironment.getApplication())).save(Partner.existing().storedSession())
        return AppStart.launch().get().also { a -> AppStart.settleUntil { "回忆册" in a.texts() } }
    }

    private fun MainActivity.sees(text: String) = assertTrue("$text in ${texts()}", AppStart.settleUntil { texts().any { text in it } } || AppStart.settleUntil(3000) { laidOut(); texts().any { text in it } })

    @Test
    fun bottomTabsSwitchAndATapMadeDuringTheTransitionIsReplayed() {
        val a = launchSignedIn()
        a.click("我的")
        a.sees("设备与安全")
        a.click("首页")
        AppStart.settle(1500)
        // The second tap lands while the first tap's scene transition runs: it is queued, then replayed.
        a.clickComposeNode("我的")
        a.clickComposeNode("首页")
        AppStart.settle(2000)
        assertTrue(a.texts().toString(), "账号与安全" !in a.texts())
        assertEquals(MobileAppTab.HOME, a.mobileAppShellViewModel.state.value.selectedTab)
    }

    @Test
    fun pushAndLinkTargetsOpenTheDiaryAndTheAlbum() {
        val a = launchSignedIn()
        a.mobileAppShellViewModel.requestNavigation(MobileAppNavigationTarget.MemoryAlbumRoot)
        a.sees("回忆入口")
        a.mobileAppShellViewModel.requestNavigation(MobileAppNavigationTarget.Diary("d1"))
        a.sees("动态加载不完整，请稍后再试。")
        // One title bar; the first back closes the requested diary and stays, the second leaves for the album.
        val titleBars = { a.laidOut(); a.texts().count { it == "聆伴日记" } }
        assertEquals(a.texts().toString(), 1, titleBars())
        a.onBackPressedDispatcher.onBackPressed()
        AppStart.settle(1000)
        assertEquals(a.texts().toString(), 1, titleBars())
        assertFalse(a.texts().toString(), "回忆入口" in a.texts())
        a.onBackPressedDispatcher.onBackPressed()
        a.sees("回忆入口")
        assertTrue(a.mobileAppShellViewModel.state.value.pendingNavigationRequests.isEmpty())
    }

    @Test
    fun homeShowsTheSnapshotAndTheCredits() {
        val a = launchSignedIn()
        a.sees("今天和聆伴在这里")
        a.sees("今日能量 0 · 智能私聊、关系记忆暂停")
        // A paid membership and some use: home's energy is what the wallet has left.
        a.click("我的")
        a.click("会员中心")
        a.click("立即开通 9.9 CNY")
        a.sees("订单 ord_")
        val orderId = a.texts().firstNotNullOf { Regex("订单 (ord_\\w+)").find(it)?.groupValues?.get(1) }
        Partner().call("POST", "/billing/notify", json("order_id" to orderId, "status" to "succeeded"))
        AppStart.backend.area<CommerceArea>().consume(a.mobileAppShellViewModel.state.value.sessionAccountId!!, "ai_chat", 30)
        a.click("返回")
        a.click("首页")
        a.sees("今日能量 970")
    }

    @Test
    fun everyAlbumEntranceOpensItsScreenWhenUnbound() {
        val a = launchSignedIn()
        a.tap("回忆册")
        // The diary shows its first-commit gate (no contract released): its calendar with the load failure.
        val screens = mapOf("聆伴日记" to "动态加载不完整，请稍后再试。", "收藏" to "只对你可见的聊天收藏", "小记" to "只对你可见，包含聆伴整理的小记正文", "共读记录" to "共读收藏")
        for ((entry, shown) in screens) {
            a.tap("打开$entry")
            a.sees(shown)
            a.onBackPressedDispatcher.onBackPressed()
            AppStart.settle(1000)
        }
    }

    @Test
    fun countdownsAreCreatedFilteredOpenedAndDeleted() {
        val a = launchSignedIn()
        a.tap("回忆册")
        a.tap("创建倒数日")
        a.type("标题", "毕业")
        a.type("标题", "毕业典礼")
        a.tap("保存倒数日")
        a.sees("毕业典礼")
        a.tap("倒数日列表")
        a.sees("毕业典礼")
        a.tap("双人")
        AppStart.settle(1000)
        a.laidOut()
        assertFalse(a.texts().toString(), "毕业典礼" in a.texts())
        a.tap("全部")
        a.sees("毕业典礼")
        a.tap("毕业典礼")
        a.sees("毕业典礼已经")
        // The image goes into the gallery: Robolectric's content resolver takes the MediaStore row and the PNG written to it.
        val gallery = java.io.ByteArrayOutputStream()
        shadowOf(a.contentResolver).registerOutputStream(android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY), 1), gallery)
        a.tap("保存倒数日图片")
        assertTrue(AppStart.settleUntil { gallery.size() > 0 && "倒数日图片已保存到相册" in a.texts() })
        a.onBackPressedDispatcher.onBackPressed()
        AppStart.settle(1000)
        a.tap("删除")
        AppStart.settle(1000)
        a.laidOut()
        assertTrue(a.texts().toString(), AppStart.settleUntil { "毕业典礼" !in a.texts() } && "全部" in a.texts())
    }

    @Test
    fun criticalMemoryInTheForegroundOpensTheCleanupScreen() {
        val a = launchSignedIn()
        val app = RuntimeEnvironment.getApplication()
        // An 8-day-old avatar file: the app_background trim deletes it, the cold-start trim keeps it.
        val cached = File(app.cacheDir, "chat-avatar-cache/old.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(512)); setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)) }
        // The QR scanner over MainActivity stops it, but the app has not left: no background trim.
        a.click("我的")
        a.click("设备与安全")
        a.click("设备管理")
        a.click("绑定设备管理")
        a.click("扫码绑定")
        val scanner = Robolectric.buildActivity(QrScanActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        shadowOf(app).clearNextStartedActivities() // the scanner's camera permission request
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(a)
        AppStart.settle(1000)
        assertTrue(cached.exists())
        // The scanner stops too: the app has left and the background trim runs.
        scanner.pause().stop()
        assertTrue(AppStart.settleUntil { !cached.exists() })
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { lowMemory = true })
        // In the background it opens nothing; back in the foreground it opens the cleanup screen.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        assertNull(shadowOf(app).nextStartedActivity)
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(a)
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MemoryCleanupActivity::class.java.name, started?.component?.className)
    }
}
