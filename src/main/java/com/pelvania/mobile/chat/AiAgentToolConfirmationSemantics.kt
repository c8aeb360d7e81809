/*
 * Sets an accessibility content description that prefixes the confirmation's safeActionProjection
 * with a fixed Chinese label.
 */
package com.pelvania.mobile.chat

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class AiAgentToolConfirmationSemantics(
    private val confirmation: AiChatToolConfirmation,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription =
            "安全操作说明：${confirmation.safeActionProjection}"
    }
}
