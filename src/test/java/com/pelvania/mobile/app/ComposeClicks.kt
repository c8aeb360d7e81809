/*
 * Test helpers that find Compose semantics nodes under Robolectric. They walk each view tree
 * depth-first, keep the ViewRootForTest hosts, and then walk each host's semantics tree.
 * clickComposeNode searches the activity's window and every shown dialog, retrying up to 50 times
 * with 20 ms pauses and main-looper idling. It runs the click action of the first match and throws
 * from firstNotNullOf if no match ever appears. hasComposeText idles once and searches only the
 * activity's own window.
 */
package com.pelvania.mobile.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helper: clicks the Compose node (in the activity or a shown dialog) labelled, described or titled [label]. */
fun Activity.clickComposeNode(label: String) {
    // Yields the view itself, then each child's subtree in index order; a view that is not a
    // ViewGroup yields only itself.
    fun views(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())
    fun nodes(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::nodes)
    // Content fed by background flows may take a few rounds to appear.
    val node = (0 until 50).firstNotNullOf { attempt ->
        if (attempt > 0) Thread.sleep(20)
        // Idling runs posted work and pending recompositions before each search, so new content
        // can show up between attempts.
        shadowOf(mainLooper).idle()
        (sequenceOf(window.decorView) + ShadowDialog.getShownDialogs().asSequence().map { it.window!!.decorView })
            .flatMap(::views).filterIsInstance<ViewRootForTest>()
            .flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }
            .firstOrNull { n ->
                val click = n.config.getOrNull(SemanticsActions.OnClick)
                // A node qualifies only if it has a click action. It then matches on an equal
                // click label, on a content description entry equal to the label, or on a text
                // entry equal to the label.
                click != null && (click.label == label || n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true ||
                    n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true)
            }
    }
    // Idling again after the click lets its effects compose before the caller asserts.
    node.config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(mainLooper).idle()
}

/** Test helper: whether some Compose node of the activity shows exactly [text]. */
fun Activity.hasComposeText(text: String): Boolean {
    fun views(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())
    fun nodes(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::nodes)
    shadowOf(mainLooper).idle()
    // Matches whole text entries only, so a longer text that merely contains [text] does not
    // count.
    return views(window.decorView).filterIsInstance<ViewRootForTest>().flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }
        .any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
}
