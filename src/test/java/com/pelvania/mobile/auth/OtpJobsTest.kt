/*
 * Drives MainActivity by tapping and typing through AppStart, then checks the result both on
 * screen and in AppStart.backend (its accounts, sessions, media and request log). Small helpers
 * build on each other: `typeCode` waits until the backend has issued a code, `signInByCode` fills
 * in the code gate, and `sinceSignIn` trims the request log to the requests after the last OTP
 * verify. Those requests are what the registration and profile assertions look at. The tests cover
 * code sign-in for existing and new phones, registration with an avatar and a password, password
 * reset, and logout.
 */
package com.pelvania.mobile.auth

import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import backend.AccountArea
import com.pelvania.mobile.MainActivity
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.AppStart.tick
import com.pelvania.mobile.testing.AppStart.type
import com.pelvania.mobile.testing.Partner
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** Code sign-in, registration, password reset and logout, tapped through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class OtpJobsTest {
    /**
     * A getter, so each use looks up the account area on the current backend.
     */
    private val accounts get() = AppStart.backend.area<AccountArea>()

    /**
     * Copies the matching sessions into a list while holding the backend's monitor, so later
     * checks work on a snapshot.
     */
    private fun sessionsOf(accountId: String) = synchronized(AppStart.backend) { AppStart.backend.sessions.values.filter { it.accountId == accountId } }

    /**
     * Fails with the current screen texts as its message if no text contains `text` before
     * settleUntil gives up.
     */
    private fun MainActivity.until(text: String) =
        assertTrue(texts().toString(), AppStart.settleUntil { texts().any { text in it } })

    /** The SMS code of the stand-in, typed as the user reads it. */
    private fun MainActivity.typeCode(phone: String) {
        // If no code is ever issued for this phone, the `!!` below throws and the test fails
        // there.
        AppStart.settleUntil { AppStart.backend.lastOtp(phone) != null }
        type("验证码", AppStart.backend.lastOtp(phone)!!)
    }

    /** What the stand-in served since the last code sign-in. */
    private fun sinceSignIn() = AppStart.backend.requests().takeLastWhile { "auth/otp/verify" !in it }

    /**
     * Waits for the consent line first so the gate is showing, then types the phone number without
     * its "+86" prefix, calls tick() before requesting the code, and submits.
     */
    private fun MainActivity.signInByCode(phone: String) {
        until("已阅读并同意《用户协议》、《隐私政策》")
        type("手机号", phone.removePrefix("+86"))
        tick()
        click("获取验证码")
        typeCode(phone)
        click("登录 / 注册")
    }

    /**
     * Unlike the helper in SignInJobsTest, this one only returns after the shell's "首页" and "我的"
     * tabs are showing.
     */
    private fun MainActivity.logIn(partner: Partner, password: String) {
        click("密码登录")
        type("手机号", partner.digits)
        type("密码", password)
        tick()
        click("登录")
        assertTrue(texts().toString(), AppStart.settleUntil { texts().containsAll(listOf("首页", "我的")) })
    }

    @Test
    fun codeSignInOfAnExistingAccountReadsTheProfileAndOpensTheShell() {
        val partner = Partner.existing(nickname = "小满")
        val activity = AppStart.launch().get()
        activity.signInByCode(partner.phone)
        assertTrue(activity.texts().toString(), AppStart.settleUntil { activity.texts().containsAll(listOf("首页", "我的")) })
        // The backend must hold a session for this account whose first factor is the SMS code.
        assertTrue(sessionsOf(partner.accountId).any { it.firstFactor == "sms_otp" })
    }

    @Test
    fun codeSignInOfANewPhoneRegistersProfileWithAvatarThenPasswordUpToTheAdoptionGate() {
        // The phone has no account yet, so the code sign-in leads to registration.
        val phone = Partner().phone
        val activity = AppStart.launch().get()
        activity.signInByCode(phone)
        activity.until("选择头像")

        // The host's picker answers with an image; the crop is confirmed, then the avatar is uploaded.
        activity.click("选择头像")
        // A 64×64 red PNG in the cache directory serves as the picked image.
        val image = File(activity.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val shadow = shadowOf(activity)
        // Answers the activity the app started for a result with RESULT_OK and the file's URI.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        AppStart.settle(1000)
        activity.click("确定")
        // Waits for a "/complete 200" entry after the sign-in, which marks the upload as finished
        // before the form is filled in.
        assertTrue(AppStart.settleUntil { sinceSignIn().any { "/complete 200" in it } })
        AppStart.settle(500)

        activity.type("昵称", "小满")
        activity.click("女")
        // Each date field is tapped once with no other choice made. The account check below
        // expects the result to be January 1 of the year 21 years before the current one.
        listOf("-- 年", "-- 月", "-- 日").forEach { activity.click(it) }
        activity.click("下一步")
        activity.until("进入聆伴")
        activity.type("设置密码", "meadow2025")
        activity.type("确认密码", "meadow2025")
        activity.click("进入聆伴")

        activity.until("尚未发布")
        // The password is set first, then the profile is saved against the password-configured session.
        assertEquals(listOf("POST", "PATCH"), sinceSignIn().filter { "password/setup" in it || it.startsWith("PATCH /mobile/v1/products/pelvania/profile") }.map { it.substringBefore(' ') })
        val account = accounts.accountByPhone(phone)!!
        // For example, if the test runs in year Y, the expected birth date is "(Y−21)-01-01".
        assertEquals(listOf("小满", "female", "${java.time.LocalDate.now().year - 21}-01-01"), listOf(account.nickname, account.sex, account.birthDate))
        // The crop is uploaded (a 1024 px PNG), not the 64 px pick.
        val avatar = AppStart.backend.media(account.avatarMediaKey!!)!!
        // The uploaded bytes are decoded to read the width.
        assertEquals(listOf("image/png", 1024), listOf(avatar.mimeType, BitmapFactory.decodeByteArray(avatar.bytes, 0, avatar.bytes!!.size).width))
        // The account is complete, and a separate password login with the new password resolves to
        // the same account id.
        assertTrue(account.complete && Partner(phone).logIn("meadow2025").accountId == account.id)
    }

    @Test
    fun theRegistrationProfileAsksWeChatForTheProfilePrefill() {
        val app = AppStart.launch()
        val activity = app.get()
        // Registers a launcher activity for the WeChat package, so the app finds it installed
        // before it reaches the profile screen.
        val wechat = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(wechat)
            addIntentFilterForActivity(wechat, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        activity.signInByCode(Partner().phone)
        activity.until("选择头像")
        // The test expects the profile screen to start that exact component.
        assertTrue(AppStart.settleUntil { shadowOf(activity).nextStartedActivity?.component == wechat })
        // The form's frames stop with the activity, so no frame stays scheduled for the next test.
        app.pause().stop().destroy()
        // Runs the main looper for 500 ms after destroy so nothing posted is left to run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    }

    @Test
    fun passwordResetByCodeThenLoginWithTheNewPassword() {
        // The account starts with the password "harbor2024", which the reset replaces.
        val partner = Partner.existing(password = "harbor2024")
        val activity = AppStart.launch().get()
        activity.until("已阅读并同意《用户协议》、《隐私政策》")
        activity.click("密码登录")
        activity.click("忘记密码")
        activity.type("手机号", partner.digits)
        activity.click("获取验证码")
        activity.typeCode(partner.phone)
        activity.type("新密码", "meadow2025")
        activity.type("确认新密码", "meadow2025")
        activity.click("确认重置")
        // `Partner.logIn` throws on failure, so runCatching turns each attempt into a yes or no
        // while this waits for the new password to work.
        AppStart.settleUntil { runCatching { Partner(partner.phone).logIn("meadow2025") }.isSuccess }
        // The old password must now be refused.
        assertFalse(runCatching { Partner(partner.phone).logIn("harbor2024") }.isSuccess)

        activity.until("密码登录")
        // The same new password must also work through the app's own login screen.
        activity.logIn(partner, "meadow2025")
    }

    @Test
    fun logoutFromMineRevokesTheSessionOnTheServer() {
        val partner = Partner.existing(password = "harbor2024")
        val activity = AppStart.launch().get()
        activity.until("已阅读并同意《用户协议》、《隐私政策》")
        activity.logIn(partner, "harbor2024")
        // `single` also checks that this account has exactly one password session.
        val appSession = sessionsOf(partner.accountId).single { it.firstFactor == "password" }

        activity.click("我的")
        activity.click("退出登录")
        activity.click("退出")
        // Waits until no backend session has that token, which shows the revoke reached the
        // server.
        assertTrue(AppStart.settleUntil { sessionsOf(partner.accountId).none { it.token == appSession.token } })
        // Once that session is revoked, the local logout renews the endpoint id.
        assertTrue(AppStart.settleUntil { EndpointIdStore.fromContext(activity).ensure() != appSession.endpointId })
        // After logout the app is back on the code sign-in gate.
        activity.until("获取验证码")
    }
}
