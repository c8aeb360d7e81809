package com.pelvania.mobile.chat

data class DecisionWheelAnimationAuthorization(
    val pointer: DecisionWheelAnimationPointer,
    val endpointId: String
) {
    /**
     * Recomputed on every read from pointer alone; endpointId never affects it.
     */
    val uiKey: String
        get() = decisionWheelAnimationUiKey(pointer)
}
