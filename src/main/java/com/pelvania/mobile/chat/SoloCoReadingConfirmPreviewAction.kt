/*
 * Runs the confirm callback only if isActiveSurface was true when this action was built.
 */
package com.pelvania.mobile.chat

internal class SoloCoReadingConfirmPreviewAction(
    private val isActiveSurface: Boolean,
    private val onConfirmPreview: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (isActiveSurface) {
            onConfirmPreview()
        }
    }
}
