/*
 * Adapts the add-sticker callback to the accessibility action handler shape, returning true after
 * each call.
 */
package com.pelvania.mobile.handbook.journal

internal class AccessibilityAddStickerAction(
    private val onAccessibilityAddSticker: () -> Unit,
) : () -> Boolean {
    override fun invoke(): Boolean {
        onAccessibilityAddSticker()
        return true
    }
}
