/*
 * Flags which editor actions are currently allowed.
 */
package com.pelvania.mobile.handbook.journal

internal data class JournalEditorActionPolicy(
    val canNavigate: Boolean,
    val canExport: Boolean,
    val canDeletePage: Boolean,
)
