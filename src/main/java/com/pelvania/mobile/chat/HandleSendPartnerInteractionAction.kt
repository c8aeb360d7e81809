/*
 * Handles a partner interaction. Every call plays long-press haptic feedback and forwards the type
 * and source to the send callback. A MISS interaction also adds a send-mode visual scene, centered
 * at the trigger's launch point or, when that is null, at the default target center. Scene ids
 * come from a counter that is incremented before use.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class HandleSendPartnerInteractionAction(
    private val haptics: HapticFeedback,
    private val defaultInteractionTargetCenterInWindow: Offset,
    private val onSendPartnerInteraction: (PairChatInteractionType, PairChatInteractionSource) -> Unit,
    private val nextInteractionEffectIdDelegate: MutableLongState,
    private val activeInteractionScenesDelegate: MutableState<List<ActiveInteractionScene>>
) : (PairChatInteractionType, PairChatInteractionSource, InteractionVisualTrigger) -> Unit {
    override fun invoke(
        type: PairChatInteractionType,
        source: PairChatInteractionSource,
        trigger: InteractionVisualTrigger
    ) {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        if (type == PairChatInteractionType.MISS) {
            // The new id is the counter plus one and is written back at once. A counter at 0
            // yields id 1, and the next call yields 2.
            val effectId = nextInteractionEffectIdDelegate.longValue + 1L
            nextInteractionEffectIdDelegate.longValue = effectId
            // Appends the new scene and keeps only the last six. With six scenes already active,
            // the oldest is dropped.
            activeInteractionScenesDelegate.value = (
                activeInteractionScenesDelegate.value + ActiveInteractionScene(
                    id = effectId,
                    type = type,
                    centerInWindow = trigger.launchCenterInWindow
                        ?: defaultInteractionTargetCenterInWindow,
                    mode = InteractionSceneMode.SEND
                )
            ).takeLast(6)
        }
        // Runs for every interaction type, not only MISS.
        onSendPartnerInteraction(type, source)
    }
}
