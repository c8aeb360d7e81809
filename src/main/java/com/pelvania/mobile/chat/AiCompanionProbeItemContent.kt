/*
 * Renders a companion-probe thread as one chat list item: an incoming message row whose content
 * comes from AiCompanionProbeRowContent, which receives the thread detail and both callbacks
 * unchanged.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelvania.mobile.companionprobe.CompanionProbeThreadDetail

internal class AiCompanionProbeItemContent(
    private val companionProbeThreadDetail: CompanionProbeThreadDetail,
    private val onDeclineCompanionProbe: () -> Unit,
    private val onOpenCompanionProbe: (String, Boolean, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The row is always laid out as incoming.
        AiMessageRow(outgoing = false) {
            // A new row-content object is built on each composition and applied to the row's
            // scope.
            AiCompanionProbeRowContent(
                companionProbeThreadDetail = companionProbeThreadDetail,
                onDeclineCompanionProbe = onDeclineCompanionProbe,
                onOpenCompanionProbe = onOpenCompanionProbe,
            )(this)
        }
    }
}
