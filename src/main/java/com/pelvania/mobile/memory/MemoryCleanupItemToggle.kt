/*
 * Toggle callback for one item that ignores the checked value and passes only the item's id to
 * onToggle.
 */
package com.pelvania.mobile.memory

internal class MemoryCleanupItemToggle(
    private val onToggle: (String) -> Unit,
    private val item: MemoryCleanupItemUiState,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = onToggle(item.id)
}
