/*
 * Writes a content description for accessibility services, built from a fixed prefix followed by
 * the confirmation's safeActionProjection.
 */
package com.pelvania.mobile.chat

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/**
 * 把确认态的安全动作说明写入语义树。
 */
private class ConfirmationDescriptionSemantics(
    private val confirmation: AiChatToolConfirmation,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "安全操作说明：${confirmation.safeActionProjection}"
    }
}
