/*
 * Runs the discard callback only if isActiveSurface was true when this action was built.
 */
package com.pelvania.mobile.chat

internal class SoloCoReadingDiscardPreviewAction(
    private val isActiveSurface: Boolean,
    private val onDiscardPreview: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (isActiveSurface) {
            onDiscardPreview()
        }
    }
}
