/*
 * Function object that returns an item's id, for use as its key.
 */
package com.pelvania.mobile.memory

internal object MemoryCleanupItemKey : (MemoryCleanupItemUiState) -> Any {
    override fun invoke(item: MemoryCleanupItemUiState): Any = item.id
}
