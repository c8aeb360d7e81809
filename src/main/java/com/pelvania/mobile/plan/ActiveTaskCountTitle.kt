/*
 * Renders a semibold medium title for a lazy list item, showing the active task slot count against
 * the slot limit from the state snapshot.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class ActiveTaskCountTitle(
    private val state: PelvaniaContractUiState,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            "进行中的任务 ${state.snapshot.activeSlotCount}/${state.snapshot.activeSlotLimit}",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }

}
