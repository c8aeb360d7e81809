/*
 * Turns the add-text callback into an accessibility action handler that invokes it and returns
 * true.
 */
package com.pelvania.mobile.handbook.journal

internal class AccessibilityAddTextAction(
    private val onAccessibilityAddText: () -> Unit,
) : () -> Boolean {
    override fun invoke(): Boolean {
        onAccessibilityAddText()
        return true
    }
}
