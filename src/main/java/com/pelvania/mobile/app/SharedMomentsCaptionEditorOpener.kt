/*
 * Opens the caption editor for one co-shoot slot: on invoke it looks up the slot in the current
 * co-shoot state and, only when that caption is editable, copies the slot id, scope key and
 * existing caption into the editor states shared with the caller.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pelvania.mobile.lifecapsule.coshoot.slotState
import com.pelvania.mobile.lifecapsule.coshoot.coShootCaptionIsEditable
import com.pelvania.mobile.lifecapsule.coshoot.CoShootSlotKey
import com.pelvania.mobile.lifecapsule.coshoot.CoShootUiState

internal class SharedMomentsCaptionEditorOpener(
    private val coShootState: State<CoShootUiState>,
    private val captionEditorSlotId: MutableState<String?>,
    private val captionEditorScopeKey: MutableState<String?>,
    private val captionDraft: MutableState<String>,
    private val captionEditorError: MutableState<String?>,
    private val captionFailureDismissed: MutableState<Boolean>,
) : Function1<CoShootSlotKey, Unit> {
    override fun invoke(key: CoShootSlotKey) {
        val slot = coShootState.value.slotState(key)

        if (coShootCaptionIsEditable(key, slot, coShootState.value.scope)) {
            captionEditorSlotId.value = key.stableId
            // Stored as null when the current state has no scope.
            captionEditorScopeKey.value = coShootState.value.scope?.stableKey
            captionDraft.value = slot.caption
            // Clears any earlier error and dismissal so the new editing session starts without a
            // stale failure.
            captionEditorError.value = null
            captionFailureDismissed.value = false
        }
    }
}
