/*
 * Marks a notebook action as having either a normal or a danger tone.
 */
package com.pelvania.mobile.handbook

internal enum class NotebookActionTone {
    NORMAL,
    DANGER,
}
