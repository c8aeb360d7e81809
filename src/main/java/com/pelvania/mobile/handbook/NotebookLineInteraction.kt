/*
 * Tells whether a notebook line can be edited or only viewed.
 */
package com.pelvania.mobile.handbook

internal enum class NotebookLineInteraction {
    EDIT,
    VIEW,
}
