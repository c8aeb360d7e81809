/*
 * Holds one editable notebook line: its text, focus and cursor hints, slot count, lead glyph, and
 * callbacks for edits, submit and optional cancel.
 */
package com.pelvania.mobile.handbook

internal data class NotebookInputItem(
    val value: String,
    val placeholder: String? = null,
    override val identity: String = "input",
    val initialCursorOffset: Int? = null,
    val autoFocus: Boolean = false,
    override val lineSlots: Int,
    val isScrollable: Boolean = false,
    val pageAnchor: String? = null,
    val leadGlyph: NotebookLeadGlyph = NotebookLeadGlyph.NONE,
    val onValueChange: (String) -> Unit,
    val onSubmit: () -> Unit,
    val onCancel: (() -> Unit)? = null,
) : NotebookPageItem {
    /**
     * Uses pageAnchor when set, otherwise identity.
     */
    override val pageAnchorIdentity: String = pageAnchor ?: identity
}
