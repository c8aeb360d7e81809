/*
 * Sends a relative step of -0.1 to the callback, not an absolute speed.
 */
package com.pelvania.mobile.call

internal class NativeSpeedDecreaseAction(
    private val onChangeSpeed: (Float) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onChangeSpeed(-0.1f)
    }
}
