/*
 * Taps through MainActivity on Robolectric with native graphics and a fixed phone-sized screen.
 * Each test signs in by password and opens 我的, then checks both the visible text and the backend's
 * own records. The backend comes from AppStart. Partner creates the account and also makes calls
 * as a separate client. Waits go through AppStart.settleUntil, and see() fails with the full list
 * of visible texts so a mismatch shows the whole screen.
 */
package com.pelvania.mobile.profile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import backend.AccountArea
import backend.CommerceArea
import backend.DeviceArea
import backend.json
import backend.str
import com.pelvania.mobile.MainActivity
import com.pelvania.mobile.home.HomeMirrorStore
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.AppStart.tick
import com.pelvania.mobile.testing.AppStart.type
import com.pelvania.mobile.testing.Partner
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** 我的, membership and devices jobs, tapped through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ProfileJobsTest {
    /**
     * A getter, so every use reads AppStart.backend at that moment.
     */
    private val backend get() = AppStart.backend
    private lateinit var me: Partner

    private fun signedIn(): MainActivity {
        // me is set here, so the account getter only works after signedIn() has run.
        me = Partner.existing(nickname = "小满", password = "harbor2024")
        val activity = AppStart.launch().get()
        // Waits for the agreement text before switching to password login.
        AppStart.settleUntil { "已阅读并同意《用户协议》和《隐私政策》" in activity.texts() }
        activity.click("密码登录")
        AppStart.settleUntil { "忘记密码" in activity.texts() }
        activity.type("手机号", me.digits)
        activity.type("密码", "harbor2024")
        activity.tick()
        activity.click("登录")
        AppStart.settleUntil { "我的" in activity.texts() }
        activity.click("我的")
        return activity
    }

    /** Waits until a text starting with [text] shows. */
    private fun MainActivity.see(text: String) = assertTrue(texts().toString(), AppStart.settleUntil { texts().any { it.startsWith(text) } })

    /** Answers the activity this screen started for a result, as the host (picker, scanner) would. */
    private fun MainActivity.answer(data: Intent) {
        // Takes the next activity started for a result and answers it with RESULT_OK and the given
        // data. It then settles for 1000 ms so the result is handled.
        val started = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, data)
        AppStart.settle(1000)
    }

    /**
     * Looks the account up again on each access, so waits see the backend's latest nickname and
     * avatar key.
     */
    private val account get() = backend.area<AccountArea>().account(me.accountId)

    @Test
    fun nameEditAvatarAndHelp() {
        val activity = signedIn()
        activity.click("帮助与关于")
        activity.see("聆伴 Listen & Bond")
        activity.click("返回")

        activity.click("设备与安全")
        activity.click("账号与安全")
        activity.click("更改昵称")
        activity.type("昵称", "阿岚")
        activity.click("保存")
        // Waits for both the saved nickname and the return to the page that lists 更改密码.
        assertTrue(AppStart.settleUntil { account.nickname == "阿岚" && "更改密码" in activity.texts() })
        // Leaving the name page with an unsaved new name opens the decision; 确定 saves it.
        activity.click("更改昵称")
        activity.type("昵称", "小岚")
        activity.click("返回")
        // Presses the positive button (确定) of the latest AlertDialog, the one opened by 返回 with an
        // unsaved name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppStart.settleUntil { account.nickname == "小岚" })
        AppStart.settleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("昵称已更新。", ShadowToast.getTextOfLatestToast())

        activity.click("返回")
        activity.click("个人信息")
        // Writes a 96 × 96 solid-colour PNG into the cache directory, to hand back as the picked
        // image's file Uri.
        val png = File(activity.cacheDir, "avatar.png").apply {
            outputStream().use { Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFE07A5F.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        activity.click("更换头像")
        activity.answer(Intent().setData(Uri.fromFile(png)))
        activity.see("保存头像")
        activity.click("保存头像")
        // On failure, prints the last 30 backend requests.
        assertTrue(backend.requests().takeLast(30).toString(), AppStart.settleUntil { account.avatarMediaKey != null })
        // The uploaded media is stored with purpose "avatar".
        assertEquals("avatar", backend.media(account.avatarMediaKey!!)!!.purpose)
        activity.see("移除头像")
        activity.click("移除头像")
        assertTrue(AppStart.settleUntil { account.avatarMediaKey == null })
        // Removing the avatar leaves the nickname unchanged.
        assertEquals("小岚", account.nickname)
    }

    @Test
    fun membershipPurchaseWalletHistoryAndAutoRenewCancel() {
        val activity = signedIn()
        activity.click("会员中心")
        activity.see("立即开通 9.9 CNY")
        activity.click("立即开通 9.9 CNY")
        // The billing stand-in answers unpaid: the order stays unpaid and no membership starts.
        activity.see("订单 ord_")
        // This request line also holds the response body, which is where the order id is extracted
        // on the next visit.
        val order = backend.requests().last { it.startsWith("POST /mobile/v1/products/pelvania/commerce/payments:prepare 200") }
        assertTrue(backend.requests().any { it.startsWith("GET /mobile/v1/products/pelvania/commerce/orders/") })
        activity.click("返回")
        activity.click("钱包")
        activity.see("可用点数：0")
        activity.see("未开启")
        activity.click("返回")
        activity.click("会员中心")
        // The payment provider then confirms the payment: the membership starts with auto-renew on.
        val orderId = Regex("\"order_id\":\"(ord_\\w+)\"").find(order)!!.groupValues[1]
        activity.see("订单 $orderId：状态未完成")
        // Payment notice for the order, sent as a separate client.
        Partner().call("POST", "/billing/notify", json("order_id" to orderId, "status" to "succeeded"))
        // Spends 30 ai_chat credits after the purchase, so the wallet shows 1000 − 30 = 970.
        backend.area<CommerceArea>().consume(me.accountId, "ai_chat", 30)
        activity.click("返回")
        activity.click("钱包")
        activity.see("可用点数：970")
        activity.click("精力消费记录")
        activity.see("ai_chat")
        assertTrue("-30" in activity.texts())
        activity.click("返回")
        activity.click("充值记录")
        activity.see("membership_purchase")
        assertTrue("+1000" in activity.texts())
        activity.click("返回")
        // Auto-renew shows as on before the cancel.
        activity.see("已开启")
        activity.click("取消")
        activity.click("确定")
        activity.see("已取消，本期结束后不再续费")
        // 退出登录 asks first: 取消 keeps the session, 退出 signs out.
        activity.click("返回")
        activity.click("退出登录")
        activity.click("取消")
        activity.click("退出登录")
        activity.click("退出")
        activity.see("密码登录")
    }

    @Test
    fun deviceScanPreviewPairAndLoginDevices() {
        // A hardware device registers itself and shows its pairing code as a QR code.
        val device = Partner().call("POST", "/devices/hardware", json("hardwareModel" to "LB-Mini", "displayName" to "客厅小伴"))
        val activity = signedIn()
        activity.click("设备与安全")
        activity.click("设备管理")
        activity.click("绑定设备管理")
        activity.click("扫码绑定")
        // An unknown pairing code must end in the binding error text.
        activity.answer(Intent().putExtra("pairingCode", "PAIR-UNKNOWN"))
        activity.see("暂时无法完成设备绑定")

        activity.click("扫码绑定")
        activity.answer(Intent().putExtra("pairingCode", device.str("pairingCode")))
        activity.see("客厅小伴")
        activity.type("设备备注", "卧室")
        activity.click("确认绑定")
        // getValue throws if the backend has no device with that id.
        val paired = backend.area<DeviceArea>().devices.getValue(device.str("deviceId")!!)
        assertTrue(AppStart.settleUntil { paired.accountId == me.accountId })
        activity.see("备注：卧室")

        activity.click("返回")
        activity.click("登录设备")
        activity.see("本机")
        // The paired device is online while the app is, on this page as for home.
        activity.see("LB-Mini · 在线")
        repeat(3) { activity.click("返回") }
        activity.click("首页")
        // The home mirror on disk must report the device online after the 首页 tab opens.
        assertTrue(AppStart.settleUntil { HomeMirrorStore.fromContext(activity).read().availability.deviceOnline })
    }
}
