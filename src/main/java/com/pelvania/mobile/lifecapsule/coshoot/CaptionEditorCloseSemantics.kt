/*
 * Gives the caption editor's close button a fixed accessibility label, as a reusable semantics
 * block instead of a lambda.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object CaptionEditorCloseSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "关闭字幕编辑"
    }
}
