package com.pelvania.mobile.call

internal class NativeCoReadingSpeedChangeListener(
    private val coReadingSpeed: Float,
    private val state: NativeCallUiState,
    private val onChangeCoReadingSpeed: (Float) -> Unit,
) : (Float) -> Unit {
    override fun invoke(delta: Float) {
        val nextSpeed = resolveNativeCoReadingSpeedAdjustment(
            coReadingSpeed,
            delta,
            state.coReadingSpeedControlAvailable,
        )
        // Skips the callback when resolution leaves the speed unchanged, so no redundant change is
        // reported.
        if (nextSpeed != coReadingSpeed) {
            onChangeCoReadingSpeed(nextSpeed)
        }
    }
}
