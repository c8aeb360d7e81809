package com.pelvania.mobile.memory

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme

/**
 * LazyColumn content for the cleanup list: one row per item keyed by its id, each followed by a divider.
 */
internal class MemoryCleanupListContent(
    private val items: List<MemoryCleanupItemUiState>,
    private val cleaning: Boolean,
    private val onToggle: (String) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // Keys must be unique within items, since Compose rejects duplicate keys; keying by id
        // keeps each row's state when the list reorders.
        scope.items(
            count = items.size,
            key = { index -> MemoryCleanupItemKey(items[index]) },
        ) { index ->
            val item = items[index]
            MemoryCleanupListItem(state = item, cleaning = cleaning, onToggle = onToggle)
            // Every row gets a divider, including the last one.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}
