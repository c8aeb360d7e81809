/*
 * Immutable row state for one cache entry in the cleanup list.
 */
package com.pelvania.mobile.memory

data class MemoryCleanupItemUiState(
    val id: String,
    val title: String,
    val detail: String,
    val bytes: Long,
    val selected: Boolean,
    val enabled: Boolean,
)
