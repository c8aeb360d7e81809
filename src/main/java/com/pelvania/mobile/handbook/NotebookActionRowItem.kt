/*
 * Wraps a row of notebook actions as a page item that uses zero line slots.
 */
package com.pelvania.mobile.handbook

internal data class NotebookActionRowItem(
    val actions: List<NotebookAction>,
    override val identity: String = actions.joinToString(",") { it.label },
) : NotebookPageItem {
    override val lineSlots: Int = 0
}
