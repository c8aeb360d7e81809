/*
 * Calls onBack only if built with isActiveSurface true; otherwise invoking it does nothing.
 */
package com.pelvania.mobile.countdown

internal class CreateCountdownBackAction(
    private val isActiveSurface: Boolean,
    private val onBack: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        if (isActiveSurface) onBack()
    }
}
