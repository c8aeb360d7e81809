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

/**
 * Applies a relative speed step, rounded to one decimal and kept within 0.5..1.5 like the solo deck; without sync
 * control the current speed stays.
 */
internal fun resolveNativeCoReadingSpeedAdjustment(current: Float, delta: Float, available: Boolean): Float {
    if (!available) return current
    return (Math.round((current + delta) * 10f) / 10f).coerceIn(0.5f, 1.5f)
}
