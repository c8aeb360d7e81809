/*
 * Back handler that calls onBack only while the surface is active and ignores presses otherwise.
 */
package com.pelvania.mobile.countdown

internal class CountdownListTopBarBackAction(
    private val isActiveSurface: Boolean,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (isActiveSurface) {
            onBack()
        }
    }
}
