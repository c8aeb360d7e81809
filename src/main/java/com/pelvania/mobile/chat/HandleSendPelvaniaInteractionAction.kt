/*
 * Handles a Pelvania interaction and behaves the same way on every call. It plays haptic feedback,
 * adds a MISS scene in send mode at the launch point or the default center, and then calls the
 * send callback with no arguments.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class HandleSendPelvaniaInteractionAction(
    private val haptics: HapticFeedback,
    private val defaultInteractionTargetCenterInWindow: Offset,
    private val onSendPelvaniaInteraction: () -> Unit,
    private val nextInteractionEffectIdDelegate: MutableLongState,
    private val activeInteractionScenesDelegate: MutableState<List<ActiveInteractionScene>>
) : (InteractionVisualTrigger) -> Unit {
    override fun invoke(trigger: InteractionVisualTrigger) {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        // The id counter is read, incremented and stored before the scene is built, so each call
        // gets the next id.
        val effectId = nextInteractionEffectIdDelegate.longValue + 1L
        nextInteractionEffectIdDelegate.longValue = effectId
        // The scene type is always MISS here. The list is capped at six entries, keeping the
        // newest.
        activeInteractionScenesDelegate.value = (
            activeInteractionScenesDelegate.value + ActiveInteractionScene(
                id = effectId,
                type = PairChatInteractionType.MISS,
                centerInWindow = trigger.launchCenterInWindow
                    ?: defaultInteractionTargetCenterInWindow,
                mode = InteractionSceneMode.SEND
            )
        ).takeLast(6)
        // The callback runs after the scene list has been updated.
        onSendPelvaniaInteraction()
    }
}
