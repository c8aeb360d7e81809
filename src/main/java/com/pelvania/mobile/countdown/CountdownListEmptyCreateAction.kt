/*
 * Click handler for the empty list's create action: it calls onCreateCountdown only while the
 * surface is active and otherwise does nothing.
 */
package com.pelvania.mobile.countdown

internal class CountdownListEmptyCreateAction(
    private val isActiveSurface: Boolean,
    private val onCreateCountdown: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (isActiveSurface) {
            onCreateCountdown()
        }
    }
}
