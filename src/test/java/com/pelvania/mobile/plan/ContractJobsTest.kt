/*
 * Runs the contract flows end to end through the launched app, with the partner account and the
 * user's own account both making calls over HTTP. The private Activity helpers lay out and settle
 * the UI around each action, and sees waits until a text appears. tapAnywhere searches the
 * semantics of every window, so menus and dialogs can be reached; views() supplies those windows
 * by reflection. openContracts has to run before claim or the duo helpers, because they start from
 * the contracts page with its "领取新任务" entry, and reopenContracts leaves and re-enters that page so
 * it reloads.
 */
package com.pelvania.mobile.plan

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.platform.app.InstrumentationRegistry
import backend.json
import backend.str
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.laidOut
import com.pelvania.mobile.testing.AppStart.settle
import com.pelvania.mobile.testing.AppStart.settleUntil
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.BoundPair
import com.pelvania.mobile.testing.clickLast
import com.pelvania.mobile.testing.launchBound
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Contracts (聆伴契约) from home's tile, solo and duo, against the backend stand-in; the partner acts over HTTP. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ContractJobsTest {
    /** Claim, abandon, claim again; a message in the pair's chat meets the goal; 知道了 on the batch opens the draw; pack and card. */
    @Test
    fun soloClaimAbandonDrawFromResultBatchAndCard() {
        // launchBound gives the activity, HTTP clients for both accounts and the pair's space id.
        val pair = AppStart.launchBound()
        val app = pair.activity
        app.openContracts()
        app.claim("给TA发一条消息")
        // The "…操作" label is matched through text or content description and opens the task's
        // action menu.
        app.tapAnywhere("给TA发一条消息操作")
        app.tapAnywhere("放弃任务")
        app.tapAnywhere("确认放弃")
        assertTrue(app.texts().toString(), app.sees("任务已放弃") && app.sees("还没有正在进行中的任务，请先去领取吧"))
        app.claim("给TA发一条消息")
        // The user's own account posts into the pair's default thread over HTTP, which meets the
        // message goal without typing in the UI.
        val thread = pair.me.call("GET", "/spaces/${pair.spaceId}/threads/default").str("threadId")
        pair.me.call("POST", "/messages/text", json("threadId" to thread, "text" to "今天也想你"))
        app.reopenContracts()
        assertTrue(app.texts().toString(), app.sees("契约结果"))
        app.press("知道了")
        app.drawFirstCard()
        // single() asserts that one draw put exactly one card into the pack.
        val item = (pair.me.call("GET", "/pelvania-contract/card-pack")["items"] as JsonArray).single() as JsonObject
        val card = pair.me.call("GET", "/pelvania-contract/cards/${item.str("cardDesignId")}")
        // The story is read from the backend so the UI can be compared against it.
        val story = card.str("backgroundStory")!!
        app.back()
        app.press("我的卡包")
        // The series chip shows the series' title.
        assertTrue(app.texts().toString(), app.sees((card["theme"] as JsonObject).str("title")!!))
        app.press(item.str("cardTitle")!!)
        assertTrue(app.texts().toString(), app.sees(story))
    }

    /** Each start registers app_foreground_open (B5); the early-open task's goal is then met and drawn from home's 抽卡; the result then opens the pack. */
    @Test
    fun earlyActionMeetsGoalDrawnFromHome() {
        val pair = AppStart.launchBound()
        val app = pair.activity
        app.openContracts()
        app.claim("今天早点打开聆伴")
        // This calls onStart again on the same activity without recreating it.
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(app)
        // The test waits until the backend's log shows the early-actions request answered with
        // 200.
        settleUntil { AppStart.backend.requests().any { "early-actions 200" in it } }
        app.reopenContracts()
        assertTrue(app.texts().toString(), app.sees("抽卡"))
        app.press("抽卡")
        app.drawFirstCard()
        // The lambda fetches the pack again on each call, so settleUntil sees new data.
        val pack = { pair.me.call("GET", "/pelvania-contract/card-pack")["items"] as JsonArray }
        // check turns a timeout into a failure instead of letting single() see an empty pack.
        check(settleUntil { pack().isNotEmpty() })
        val card = (pack().single() as JsonObject).str("cardTitle")!!
        app.back()
        app.press("知道了")
        assertTrue(app.texts().toString(), app.sees(card))
    }

    /** Invitation rejected then accepted by the partner; termination cancelled then confirmed by the partner. */
    @Test
    fun duoInvitationAndTerminationDecidedByPartner() {
        val pair = AppStart.launchBound()
        val app = pair.activity
        app.openContracts()
        // Each call opens the claim list, taps 邀请 in the row showing the task, reads the
        // invitation id from the chat card and backs out; it runs twice because the first
        // invitation is rejected.
        val invitation = { app.press("领取新任务"); app.tapAnywhere("邀请", near = "互相说一句晚安"); pending(pair, "邀请已发送，等待对方确认").also { app.back() } }
        pair.partner.call("POST", "/pelvania-contract/duo/invitations/${invitation()}/decisions", json("decision" to "reject"))
        app.reopenContracts()
        val accepted = pair.partner.call("POST", "/pelvania-contract/duo/invitations/${invitation()}/decisions", json("decision" to "accept"))
        assertEquals("accepted", (accepted["invitation"] as JsonObject).str("status"))
        app.reopenContracts()
        assertTrue(app.texts().toString(), app.sees("互相说一句晚安"))
        // Each call requests termination from the task's menu and returns the request id; the
        // first request is cancelled and the second confirmed.
        val terminate = { app.tapAnywhere("互相说一句晚安操作"); app.tapAnywhere("申请终止任务"); app.tapAnywhere("发送申请"); pending(pair, "终止请求已发送，等待对方确认") }
        pair.partner.call("POST", "/pelvania-contract/duo/termination-requests/${terminate()}/decisions", json("decision" to "cancel"))
        app.reopenContracts()
        pair.partner.call("POST", "/pelvania-contract/duo/termination-requests/${terminate()}/decisions", json("decision" to "confirm"))
        app.reopenContracts()
        assertTrue(app.texts().toString(), app.sees("还没有正在进行中的任务，请先去领取吧"))
    }

    /** The partner invites and asks to end over HTTP; the app answers on the chat card's 查看 (B4): 接受, 确认终止, then 拒绝. */
    @Test
    fun duoInvitationAndTerminationAnsweredFromTheChatCard() {
        val pair = AppStart.launchBound()
        // The chat tab is opened first so the partner's cards arrive in the visible chat.
        pair.activity.press("聊天")
        // The partner creates an invitation from a template id and returns its id.
        val invite = { template: String -> (pair.partner.call("POST", "/pelvania-contract/duo/invitations", json("templateId" to template))["invitation"] as JsonObject).str("invitationId") }
        val accepted = pair.answerFromChat("邀请你一起完成「互相说一句晚安」", "接受", "/pelvania-contract/duo/invitations/${invite("tpl-duo-message")}", "invitation", "accepted")
        // The termination request is posted with an empty JSON body on the task accepted just
        // before.
        val terminate = pair.partner.call("POST", "/pelvania-contract/duo/tasks/${(accepted["task"] as JsonObject).str("taskId")}/termination-requests", json())
        pair.answerFromChat("申请共同终止「互相说一句晚安」", "确认终止", "/pelvania-contract/duo/termination-requests/${(terminate["terminationRequest"] as JsonObject).str("terminationRequestId")}", "terminationRequest", "confirmed")
        pair.answerFromChat("邀请你一起完成「一起聊满三句」", "拒绝", "/pelvania-contract/duo/invitations/${invite("tpl-duo-chat")}", "invitation", "rejected")
    }

    /** Once the chat shows the [card], taps its 查看 (the newest), then [button] (the card around it is clickable too); returns the stand-in's [path] once its [key] reads [status]. */
    private fun BoundPair.answerFromChat(card: String, button: String, path: String, key: String, status: String): JsonObject {
        check(activity.sees(card)) { activity.texts().toString() }
        // The newest 查看 belongs to the card just posted, which is why the last match is clicked.
        activity.clickLast("查看")
        activity.clickLast(button)
        val read = { partner.call("GET", path) }
        // The status is polled over HTTP until the backend records the answer.
        assertTrue(activity.texts().toString(), settleUntil { (read()[key] as JsonObject).str("status") == status })
        activity.back()
        return read()
    }

    /** Once the app shows [feedback], the id its duo command posted into the pair's chat (the card's metadata). */
    private fun pending(pair: BoundPair, feedback: String): String {
        check(pair.activity.sees(feedback)) { pair.activity.texts().toString() }
        val chat = pair.partner.call("GET", "/spaces/${pair.spaceId}/threads/default").str("threadId")
        // The first message in the list that has object metadata is the duo card.
        val card = (pair.partner.call("GET", "/message-threads/$chat/messages")["items"] as JsonArray).map { it as JsonObject }
            .first { it["metadata"] is JsonObject }["metadata"] as JsonObject
        // An invitation id is tried first, then a termination request id; !! throws if neither is
        // present.
        return card.str("invitationId") ?: card.str("terminationRequestId")!!
    }

    /**
     * Each retry lays the UI out again before reading the visible texts.
     */
    private fun Activity.sees(text: String) = settleUntil { laidOut(); text in texts() }

    /**
     * Layout and a 300 ms settle on both sides of the click let the result render before the next
     * step.
     */
    private fun Activity.press(label: String) { laidOut(); settle(300); click(label); laidOut(); settle(300) }

    private fun Activity.openContracts() {
        press("聆伴契约")
        check(sees("领取新任务")) { texts().toString() }
    }

    private fun Activity.reopenContracts() { back(); openContracts() }

    /**
     * The back dispatcher needs a ComponentActivity; the 800 ms settle lets the previous screen
     * return.
     */
    private fun Activity.back() { (this as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed(); settle(800); laidOut() }

    private fun Activity.claim(title: String) {
        press("领取新任务")
        check(sees(title)) { "no $title: " + texts() }
        tapAnywhere("领取", near = title)
        // The request has to be acknowledged before back leaves the claim list.
        check(sees("领取请求已发送")) { texts().toString() }
        back()
    }

    /** Picks the first card back once the draw is ready; the stand-in then holds the awarded reward. */
    private fun Activity.drawFirstCard() {
        check(sees("选择一张卡背")) { texts().toString() }
        laidOut()
        // The card backs are plain views found by content description, so they are clicked through
        // performClick and not through semantics.
        views().first { it.contentDescription == "第1张卡背，点击选择" }.performClick()
        // The draw counts as done only once the backend logs a draws request answered with 200.
        assertTrue(settleUntil { AppStart.backend.requests().any { "/draws 200" in it } })
    }

    private fun views(): Sequence<View> {
        fun below(view: View): Sequence<View> =
            sequenceOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { below(g.getChildAt(it)) } } ?: emptySequence())
        // WindowManagerGlobal's mViews lists the root of every window, dialogs and popups
        // included, which the activity's own window does not cover.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)!!
        val roots = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        // Each root is walked depth-first, parent before children.
        return roots.toList().filterIsInstance<View>().asSequence().flatMap(::below)
    }

    /** Clicks a node labelled [label] in any window (menus and dialogs too); with [near], the one in the row that shows [near]. */
    private fun Activity.tapAnywhere(label: String, near: String? = null) {
        laidOut()
        fun nodes(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::nodes)
        fun texts(node: SemanticsNode): List<String> = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        val all = views().filterIsInstance<ViewRootForTest>().flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }
        // A node matches if it is clickable and its subtree texts contain the label exactly or its
        // content description contains it.
        val clickable = all.filter { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && (texts(n).contains(label) || n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true)
        }
        // With near, some ancestor must show near and the label exactly once: for rows that each
        // have 领取, only the target row qualifies, since the whole list shows 领取 many times and the
        // other rows lack near.
        val node = clickable.firstOrNull { c -> near == null || generateSequence(c.parent) { it.parent }.any { near in texts(it) && texts(it).count { t -> t == label } == 1 } }
            ?: throw AssertionError("$label near $near: ${texts()} ${AppStart.backend.requests().filter { "contract" in it }.map { it.take(200) }}")
        // The OnClick action is invoked directly, which skips touch dispatch and hit testing.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle(800)
        laidOut()
    }
}
