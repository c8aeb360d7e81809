package com.pelvania.mobile.countdown

private class CountdownListEmptyCreateAction(
    private val isActiveSurface: Boolean,
    private val onCreateCountdown: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Taps are ignored while the surface is not active.
        if (isActiveSurface) {
            onCreateCountdown()
        }
    }
}
