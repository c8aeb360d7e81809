/*
 * Refresh icon button for a row that calls onRefresh when tapped.
 */
package com.pelvania.mobile.memory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MemoryCleanupRefreshAction(onRefresh: () -> Unit, loading: Boolean, cleaning: Boolean) {
    // The button is disabled while loading or cleaning is true, so a refresh can't start during
    // either.
    IconButton(
        onClick = onRefresh,
        enabled = !loading && !cleaning,
        content = {
            Icon(Icons.Default.Refresh, contentDescription = "刷新")
        },
    )
}
