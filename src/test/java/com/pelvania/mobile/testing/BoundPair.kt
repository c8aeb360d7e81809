package com.pelvania.mobile.testing

import android.app.Activity
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import attestation.DeviceAttestation
import backend.BindingArea
import backend.json
import com.pelvania.mobile.MainActivity
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.AppStart.tick
import com.pelvania.mobile.testing.AppStart.type
import com.platform.sdk.core.PlatformAppAttestationRequest
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.serialization.json.JsonObject
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** A pair bound through the app's own binding screens: [me] signed in on [activity], [partner] over HTTP. */
class BoundPair(val activity: MainActivity, val me: Partner, val partner: Partner, val spaceId: String)

/**
 * Signs [me][BoundPair.me] in through the gate with a password, creates a binding code on 我的 → 绑定关系,
 * lets the partner claim it over HTTP, accepts it in the app and returns on 首页 with the mirror bound.
 */
fun AppStart.launchBound(myNickname: String = "小满", partnerNickname: String = "阿远"): BoundPair {
    val me = Partner.existing(myNickname, "harbor2024")
    val partner = Partner.existing(partnerNickname, "meadow2024")
    val activity = launchFresh()
    activity.logIn(me, "harbor2024")
    check(settleUntil { "我的" in activity.texts() }) { "no shell after sign-in: ${activity.texts()}" }
    activity.click("我的")
    activity.click("绑定关系")
    val code = activity.generateBindingCode()
    partner.bff("POST", "/invitations/claims", json("code" to code))
    check(settleUntil { "确认绑定" in activity.texts() }) { "no claim shown: ${activity.texts()}" }
    activity.click("确认绑定")
    val space = synchronized(backend) { backend.area<BindingArea>().spaceOf(me.accountId) } ?: error("no space: ${activity.texts()}")
    check(settleUntil { AppMirrorStore.fromContext(activity).read().activeRelationshipSpaceIdOrNull() == space.id }) { "mirror not bound: ${activity.texts()}" }
    activity.click("首页")
    return BoundPair(activity, me, partner, space.id)
}

private var running: ActivityController<MainActivity>? = null

/**
 * Launches MainActivity after ending the one an earlier test of this JVM left running. Compose's main
 * dispatcher outlives a test: work it had scheduled when the test's looper was reset would hold it.
 */
fun AppStart.launchFresh(): MainActivity {
    running?.runCatching { pause().stop().destroy() }
    freeComposeMainDispatcher()
    return launch().also { running = it }.get()
}

/** Frees Compose's main dispatcher of a frame an earlier test scheduled on a looper that was reset since, so it never ran. */
fun freeComposeMainDispatcher() {
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
    listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { field(main, it).setBoolean(main, false) }
}

/** Password login from the gate, as SignInJobsTest does it. */
fun MainActivity.logIn(account: Partner, password: String) {
    AppStart.settleUntil { "已阅读并同意《用户协议》、《隐私政策》" in texts() }
    click("密码登录")
    type("手机号", account.digits)
    type("密码", password)
    tick()
    click("登录")
}

/** Taps the generate button (the tab above it reads the same) and returns the code the screen shows. */
fun Activity.generateBindingCode(): String {
    clickLast("生成绑定码")
    AppStart.settleUntil { texts().any { it.startsWith("我的绑定码：") } }
    return texts().first { it.startsWith("我的绑定码：") }.removePrefix("我的绑定码：")
}

/** Clicks the last clickable node labelled [label] (where a tab and a button share a text). */
fun Activity.clickLast(label: String) {
    fun views(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
    fun nodes(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::nodes)
    val node = (sequenceOf(window.decorView) + ShadowDialog.getShownDialogs().asSequence().map { it.window!!.decorView })
        .flatMap(::views).filterIsInstance<ViewRootForTest>().flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }
        .lastOrNull { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
        ?: throw AssertionError("nothing to click labelled $label in ${texts()}")
    node.config[SemanticsActions.OnClick].action!!.invoke()
    AppStart.settle(600)
}

/** A call to the relationship BFF, attested as the partner's app would attest it. */
fun Partner.bff(method: String, path: String, body: JsonObject? = null): JsonObject {
    val operation = if (method == "GET") "relationship.read" else "relationship.mutate"
    val attestation = DeviceAttestation.issue(PlatformAppAttestationRequest("pelvania", "pelvania-android", "pelvania-android", "partner-app", operation))
    return call(method, "/mobile/v1/products/pelvania/relationships$path", body, mapOf("X-Platform-App-Attestation" to attestation))
}
