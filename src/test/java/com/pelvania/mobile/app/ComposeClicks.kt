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

/** Test helper: clicks the Compose node whose click label or content description is [label]. */
fun Activity.clickComposeNode(label: String) {
    fun views(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())
    fun nodes(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::nodes)
    val node = views(window.decorView).filterIsInstance<ViewRootForTest>()
        .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
        .first { n ->
            val click = n.config.getOrNull(SemanticsActions.OnClick)
            click != null && (click.label == label || n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true)
        }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(mainLooper).idle()
}
