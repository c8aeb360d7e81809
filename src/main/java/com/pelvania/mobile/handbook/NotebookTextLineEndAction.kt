/*
 * Reports a click placed just past the line's last character, and always returns true.
 */
package com.pelvania.mobile.handbook

internal class NotebookTextLineEndAction(private val item: NotebookTextLineItem) : () -> Boolean {
    override fun invoke(): Boolean {
        item.onClick?.invoke(item.textOffset + item.lineText.length)
        return true
    }
}
