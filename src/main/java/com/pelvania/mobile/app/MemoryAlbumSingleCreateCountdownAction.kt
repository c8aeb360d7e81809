/*
 * Invokes onCreateCountdown when isActiveSurface is true; on an inactive surface the action is a
 * no-op.
 */
package com.pelvania.mobile.app

internal class MemoryAlbumSingleCreateCountdownAction(
    private val isActiveSurface: Boolean,
    private val onCreateCountdown: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (isActiveSurface) {
            onCreateCountdown()
        }
    }
}
