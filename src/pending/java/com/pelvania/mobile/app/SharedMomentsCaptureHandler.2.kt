package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pelvania.mobile.lifecapsule.coshoot.CoShootSlotKey
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel

internal class SharedMomentsCaptureHandler(
    private val coShootInteractionActive: Boolean,
    private val coShootViewModel: CoShootViewModel,
    private val latestOnCaptureActiveChanged: State<(Boolean, Long) -> Unit>,
    private val captureSceneLatched: MutableState<Boolean>,
    private val calendarVisible: MutableState<Boolean>,
    private val menuVisible: MutableState<Boolean>,
    private val captionEditorSlotId: MutableState<String?>,
    private val captionEditorScopeKey: MutableState<String?>,
    private val captionEditorError: MutableState<String?>,
) : Function1<CoShootSlotKey, Unit> {
    /**
     * Runs only when interaction is active and the view model accepts the capture for this slot.
     */
    override fun invoke(key: CoShootSlotKey) {
        if (!coShootInteractionActive) return
        // A false result means no capture began, so nothing is latched, announced or closed.
        if (!coShootViewModel.beginCapture(key)) return
        captureSceneLatched.value = true
        // The generation is read after beginCapture has accepted the capture and is passed along
        // with the active flag.
        latestOnCaptureActiveChanged.value.invoke(true, coShootViewModel.state.value.captureState.generation)
        // Close calendar, menu and caption editor once a capture has started.
        calendarVisible.value = false
        menuVisible.value = false
        captionEditorSlotId.value = null
        captionEditorScopeKey.value = null
        captionEditorError.value = null
    }
}
