/*
 * Runs the password-based jobs behind the sign-in gate through MainActivity, then checks the
 * result in AppStart.backend's accounts and sessions. The `logIn` helper only waits for the gate
 * and submits the form; each test waits for its own outcome. The tests cover a refused and then
 * accepted password login, changing the password from account security, and an account-deletion
 * request. The deletion test checks that the request ends every session and leaves no pending
 * revoke behind.
 */
package com.pelvania.mobile.auth

import backend.AccountArea
import com.pelvania.mobile.MainActivity
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.AppStart.tick
import com.pelvania.mobile.testing.AppStart.type
import com.pelvania.mobile.testing.Partner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The sign-in gate's jobs, tapped through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SignInJobsTest {
    /**
     * A getter, so each use looks up the account area on the current backend.
     */
    private val accounts get() = AppStart.backend.area<AccountArea>()

    /** Password login from the gate: a wrong password shows the code's error, the right one opens the shell. */
    private fun MainActivity.logIn(partner: Partner, password: String) {
        // Waits for the consent line before switching to password login, so the taps land on the
        // gate.
        AppStart.settleUntil { "已阅读并同意《用户协议》、《隐私政策》" in texts() }
        click("密码登录")
        type("手机号", partner.digits)
        type("密码", password)
        tick()
        click("登录")
    }

    /**
     * Copies the matching sessions into a list while holding the backend's monitor.
     */
    private fun sessionsOf(accountId: String) = synchronized(AppStart.backend) { AppStart.backend.sessions.values.filter { it.accountId == accountId } }

    @Test
    fun passwordLoginOfAnExistingAccountOpensTheShell() {
        val partner = Partner.existing(nickname = "小满", password = "harbor2024")
        val activity = AppStart.launch().get()

        // "harbor2025" is not the password set above.
        activity.logIn(partner, "harbor2025")
        // A wrong password shows this general "unavailable" message, not a message about the
        // password itself.
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "登录服务暂时不可用，请稍后再试。" in activity.texts() })
        // After the refused attempt the account has exactly one session, so the failure added
        // none.
        assertEquals(1, sessionsOf(partner.accountId).size)

        // Only the password is typed again; the phone number from the first attempt stays in its
        // field.
        activity.type("密码", "harbor2024")
        activity.click("登录")
        assertTrue(activity.texts().toString(), AppStart.settleUntil { activity.texts().containsAll(listOf("首页", "我的")) })
        assertTrue(sessionsOf(partner.accountId).any { it.firstFactor == "password" })
    }

    @Test
    fun changePasswordFromAccountSecurity() {
        val partner = Partner.existing(password = "harbor2024")
        val activity = AppStart.launch().get()
        activity.logIn(partner, "harbor2024")
        AppStart.settleUntil { "我的" in activity.texts() }

        activity.click("我的")
        activity.click("设备与安全")
        activity.click("账号与安全")
        activity.click("更改密码")
        // The current password is wrong, while the new one is valid.
        activity.type("当前密码", "wrong2024")
        activity.type("新密码", "meadow2025")
        activity.type("确认新密码", "meadow2025")
        activity.click("保存新密码")
        // The refused change shows the general "cannot update" message.
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "暂时无法更新密码，请稍后再试。" in activity.texts() })

        activity.type("当前密码", "harbor2024")
        activity.click("保存新密码")
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "密码已更新。" in activity.texts() })
        // The stand-in now takes the new password only.
        assertTrue(runCatching { Partner(partner.phone).logIn("meadow2025") }.isSuccess)
        assertFalse(runCatching { Partner(partner.phone).logIn("harbor2024") }.isSuccess)
    }

    @Test
    fun accountDeletionRequestEndsThePasswordSession() {
        val partner = Partner.existing(password = "harbor2024")
        val activity = AppStart.launch().get()
        activity.logIn(partner, "harbor2024")
        AppStart.settleUntil { "我的" in activity.texts() }

        activity.click("我的")
        activity.click("注销账号")
        activity.click("确认注销")
        // Waits until the account's lifecycle is no longer "active".
        AppStart.settleUntil { accounts.accountByPhone(partner.phone)!!.lifecycle != "active" }

        assertEquals("deletion_requested", accounts.accountByPhone(partner.phone)!!.lifecycle)
        // All of the account's sessions are gone on the server, not just the one the app used.
        assertTrue(sessionsOf(partner.accountId).isEmpty())
        // The screen tells it, then the ended session signs out.
        assertTrue(activity.texts().toString(), AppStart.settleUntil { activity.texts().any { it == "注销申请已提交，当前登录会话将退出。" || it == "密码登录" } })
        // The server ended that session: signing out queues no revoke of it, so none fails at the next start.
        assertTrue(AppStart.settleUntil { "密码登录" in activity.texts() })
        // The pending-revoke store the app uses is empty.
        assertEquals(null, PendingSessionRevokeStore.fromContext(activity).read())
    }
}
