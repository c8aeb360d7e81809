/*
 * Describes one notebook button, by default enabled, primary and of normal tone.
 */
package com.pelvania.mobile.handbook

internal data class NotebookAction(
    val label: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
    val primary: Boolean = true,
    val tone: NotebookActionTone = NotebookActionTone.NORMAL,
)
