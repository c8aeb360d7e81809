package com.pelvania.mobile.chat

import android.app.Activity
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import backend.ChatArea
import backend.json
import backend.str
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.AppStart.type
import com.pelvania.mobile.testing.BoundPair
import kotlinx.serialization.json.JsonObject

// Helpers of the pair chat's job tests (one bound pair per test class: each class runs in its own JVM).

internal val chatArea get() = AppStart.backend.area<ChatArea>()

internal fun BoundPair.stored(): List<ChatArea.Message> = synchronized(AppStart.backend) { chatArea.defaultThread(spaceId).messages.toList() }

internal fun BoundPair.partnerSays(text: String): JsonObject {
    val threadId = partner.call("GET", "/spaces/$spaceId/threads/default").str("threadId")
    return partner.call("POST", "/messages/text", json("threadId" to threadId, "text" to text, "clientMessageId" to "p-" + text.hashCode()))
}

internal fun BoundPair.openChat() = activity.click("聊天")

internal fun BoundPair.send(text: String) {
    activity.type("说点什么…", text)
    // 发送 is enabled once the view model can send again (an earlier send still finishing disables it).
    AppStart.settleUntil { roots().flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }.any { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null && "发送" in n.labels() && n.config.getOrNull(SemanticsProperties.Disabled) == null } }
    activity.click("发送")
}

/** Settles until [text] is on screen (popups too). */
internal fun shows(activity: Activity, text: String) = AppStart.settleUntil {
    activity.texts().any { text in it } || popupTexts().any { text in it }
}

/** Every window's compose root, popups (menus) included. */
@Suppress("UNCHECKED_CAST")
internal fun roots(): List<ViewRootForTest> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<View>
    fun all(view: View): Sequence<View> = sequenceOf(view) + ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { all(g.getChildAt(it)) } } ?: emptySequence())
    return views.toList().asSequence().flatMap(::all).filterIsInstance<ViewRootForTest>().toList()
}

internal fun nodes(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::nodes)

internal fun SemanticsNode.labels(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
    config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + children.flatMap { it.labels() }

private fun popupTexts() = roots().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }.flatMap { it.labels() }

/** Clicks (or long-presses) the last node in any window whose text contains [label]. */
internal fun Activity.press(label: String, long: Boolean = false) {
    val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
    val node = roots().asSequence().flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }
        .lastOrNull { n -> n.config.getOrNull(action) != null && n.labels().any { label in it } } ?: throw AssertionError("no $label in ${texts()}")
    node.config[action].action!!.invoke()
    AppStart.settle(600)
}

/** Holds a finger on [label] (a touch down, [during], then the finger lifted there), as press-to-talk is used. */
internal fun Activity.hold(label: String, during: () -> Unit) {
    val box = roots().flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }.lastOrNull { n -> n.labels().any { label in it } }?.boundsInWindow
        ?: throw AssertionError("no $label in ${texts()}")
    val start = android.os.SystemClock.uptimeMillis()
    fun touch(action: Int) = android.view.MotionEvent.obtain(start, android.os.SystemClock.uptimeMillis(), action, box.center.x, box.center.y, 0)
        .also { window.decorView.dispatchTouchEvent(it); it.recycle() }
    touch(android.view.MotionEvent.ACTION_DOWN)
    during()
    touch(android.view.MotionEvent.ACTION_UP)
    AppStart.settle(600)
}
