/*
 * Wraps a no-argument callback as an accessibility action handler that always reports the action
 * as handled.
 */
package com.pelvania.mobile.handbook.journal

internal class AccessibilityAddImageAction(
    private val onAccessibilityAddImage: () -> Unit,
) : () -> Boolean {
    override fun invoke(): Boolean {
        onAccessibilityAddImage()
        return true
    }
}
