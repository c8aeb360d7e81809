/*
 * Fills in accessibility semantics for the journal canvas: a fixed content description, a state
 * description that counts the page's elements, and three custom actions that forward to the add
 * text, image and sticker callbacks.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.stateDescription

internal class JournalCanvasSemantics(
    private val page: JournalPage,
    private val onAccessibilityAddText: () -> Unit,
    private val onAccessibilityAddImage: () -> Unit,
    private val onAccessibilityAddSticker: () -> Unit,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "手记画布"
        // Counts every element on the page; a page with three elements gives "3 个内容".
        semantics.stateDescription = "${page.elements.size} 个内容"
        // Each wrapper returns true after running its callback, so every action is reported as
        // handled.
        semantics.customActions = listOf(
            CustomAccessibilityAction("添加文字", AccessibilityAddTextAction(onAccessibilityAddText)),
            CustomAccessibilityAction("添加图片", AccessibilityAddImageAction(onAccessibilityAddImage)),
            CustomAccessibilityAction("添加表情", AccessibilityAddStickerAction(onAccessibilityAddSticker)),
        )
    }
}
