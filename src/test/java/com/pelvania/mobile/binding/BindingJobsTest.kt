package com.pelvania.mobile.binding

import backend.AccountArea
import backend.BindingArea
import backend.json
import backend.str
import com.pelvania.mobile.MainActivity
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.AppStart.screenshot
import com.pelvania.mobile.testing.AppStart.type
import com.pelvania.mobile.testing.Partner
import com.pelvania.mobile.testing.bff
import com.pelvania.mobile.testing.generateBindingCode
import com.pelvania.mobile.testing.launchBound
import com.pelvania.mobile.testing.launchFresh
import com.pelvania.mobile.testing.logIn
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Relationship binding's jobs, tapped through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BindingJobsTest {
    private val binding get() = AppStart.backend.area<BindingArea>()

    private fun invitation(id: String) = synchronized(AppStart.backend) { binding.invitations.getValue(id) }

    private fun invitationOf(accountId: String) = synchronized(AppStart.backend) { binding.invitations.values.last { it.inviterId == accountId } }

    /** An unbound pair: the app signed in on 我的 → 关系, the partner over HTTP. */
    private fun openBinding(): Triple<MainActivity, Partner, Partner> {
        val me = Partner.existing("小满", "harbor2024")
        val partner = Partner.existing("阿远", "meadow2024")
        val activity = AppStart.launchFresh()
        activity.logIn(me, "harbor2024")
        AppStart.settleUntil { "我的" in activity.texts() }
        activity.click("我的")
        activity.click("绑定关系")
        return Triple(activity, me, partner)
    }

    /** Enters the partner's code on the second tab, previews it, picks a type and claims it. */
    private fun MainActivity.claim(code: String) {
        screenshot("binding-join") // drawing lays out the tab row, which is composed as it is measured
        click("验证授权码")
        type("输入对方的绑定码", code)
        click("查看预览")
        assertTrue(texts().toString(), AppStart.settleUntil { "阿远 邀请你绑定" in texts() })
        click("闺蜜")
        click("发起绑定")
        AppStart.settleUntil { "取消请求" in texts() }
    }

    /** Code made in the app, claimed by the partner, accepted in the app: one space for both; home and 我的 show it. */
    @Test
    fun createCodePartnerClaimsAcceptInApp() {
        val pair = AppStart.launchBound()
        val space = binding.space(pair.spaceId)!!
        assertEquals(setOf(pair.me.accountId, pair.partner.accountId), space.memberIds.toSet())
        assertEquals(pair.spaceId, AppStart.backend.area<AccountArea>().activeSpace(pair.partner.accountId)?.spaceId)
        assertEquals(pair.spaceId, (pair.partner.call("GET", "/home/snapshot")["binding"] as JsonObject).str("activeSpaceId"))
        assertEquals(pair.partner.accountId, AppMirrorStore.fromContext(pair.activity).read().counterpartAccountId)
        // The shell's pair tab reads 二人世界 once bound (个人树洞 alone).
        assertTrue(pair.activity.texts().toString(), "二人世界" in pair.activity.texts())
        pair.activity.click("我的")
        pair.activity.click("绑定关系")
        assertTrue(pair.activity.texts().toString(), "已与 阿远 绑定（情侣）" in pair.activity.texts())
    }

    /** An empty and a wrong code show their message; the partner's code, previewed and claimed in the app; the partner accepts and the app ends bound. */
    @Test
    fun partnerCodeClaimedInAppPartnerAccepts() {
        val (activity, _, partner) = openBinding()
        val code = partner.bff("POST", "/invitations", json("relationshipType" to "best_friend")).str("code")!!
        activity.screenshot("binding-join")
        activity.click("验证授权码")
        for ((typed, shown) in listOf("" to "请输入绑定码。", "404404" to "这个绑定码不存在，请检查后重试。")) {
            activity.type("输入对方的绑定码", typed)
            activity.click("查看预览")
            assertTrue(activity.texts().toString(), AppStart.settleUntil { shown in activity.texts() })
        }
        activity.claim(code)
        val id = invitationOf(partner.accountId).id
        assertEquals("claimed", invitation(id).status)
        partner.bff("POST", "/invitations/$id/confirmations", json("decision" to "accept"))
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "已与 阿远 绑定（闺蜜）" in activity.texts() })
        assertEquals(invitation(id).spaceId, AppMirrorStore.fromContext(activity).read().activeRelationshipSpaceIdOrNull())
    }

    /** Reject a claimed code; revoke a pending one of this side; cancel a claim of this side. */
    @Test
    fun rejectRevokeAndCancel() {
        val (activity, me, partner) = openBinding()
        partner.bff("POST", "/invitations/claims", json("code" to activity.generateBindingCode()))
        AppStart.settleUntil { "拒绝" in activity.texts() }
        activity.click("拒绝")
        val mine = invitationOf(me.accountId)
        assertTrue(AppStart.settleUntil { invitation(mine.id).status == "rejected" })

        activity.generateBindingCode()
        activity.click("撤销绑定码")
        assertTrue(AppStart.settleUntil { invitationOf(me.accountId).status == "revoked" })

        activity.claim(partner.bff("POST", "/invitations", json("relationshipType" to "couple")).str("code")!!)
        activity.click("取消请求")
        assertTrue(AppStart.settleUntil { invitationOf(partner.accountId).status == "cancelled" })
        assertTrue(binding.spaceOf(partner.accountId) == null)
    }

    /** Invite by phone: a wrong number is refused on the screen; the partner's number queues their notification. */
    @Test
    fun inviteByPhoneQueuesTheInviteesEvent() {
        val (activity, me, partner) = openBinding()
        activity.type("对方手机号", "12345")
        activity.click("挚友")
        activity.click("通过手机号发起绑定")
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "请输入有效的手机号。" in activity.texts() })
        activity.type("对方手机号", partner.digits)
        activity.click("通过手机号发起绑定")
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "绑定请求已发出，等待对方确认。" in activity.texts() })
        assertEquals("close_friend", invitationOf(me.accountId).type)
        val events = partner.call("POST", "/realtime/events/claim", json("topics" to listOf("relationship.invitation.received")))
        assertEquals(1, events["events"].toString().split("relationship.invitation.received").size - 1)
    }

    /** Relationship detail from 我的, the counterpart's remark, and unpair's gate. */
    @Test
    fun relationshipDetailAndRemark() {
        val pair = AppStart.launchBound()
        pair.activity.click("我的")
        pair.activity.click("绑定关系")
        pair.activity.type("对方备注", "远远")
        pair.activity.click("保存备注")
        assertTrue(pair.activity.texts().toString(), AppStart.settleUntil { "已与 远远 绑定（情侣）" in pair.activity.texts() })
        assertEquals("远远", AppMirrorStore.fromContext(pair.activity).read().counterpartRemark)
        // Unpairing keeps its release gate: two confirmations, then the gate's message; the space stays.
        pair.activity.click("解除关系")
        pair.activity.click("继续解绑")
        pair.activity.click("确认立即解绑")
        assertTrue(pair.activity.texts().toString(), AppStart.settleUntil { "关系解绑与过渡期功能尚未发布，请稍后重试。" in pair.activity.texts() })
        assertEquals(pair.spaceId, binding.spaceOf(pair.me.accountId)?.id)
    }
}
