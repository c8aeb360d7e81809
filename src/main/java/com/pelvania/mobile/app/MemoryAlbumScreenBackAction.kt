/*
 * Runs onBack only if isActiveSurface was true at construction; otherwise back is ignored.
 */
package com.pelvania.mobile.app

internal class MemoryAlbumScreenBackAction(
    private val isActiveSurface: Boolean,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (isActiveSurface) onBack()
    }
}
