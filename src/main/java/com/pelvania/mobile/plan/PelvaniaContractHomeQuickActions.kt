/*
 * Lays out a full-width row with two entries side by side: the card pack entry and the new-task
 * entry. Clicking an entry calls onOpenPack or onOpenDiscover, which the caller passes in. Content
 * is an extension on LazyItemScope, so it can only be called from inside a lazy list item.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.pelvania.mobile.app.ListenBondSpacing

internal data class PelvaniaContractHomeQuickActions(
    val onOpenPack: () -> Unit,
    val onOpenDiscover: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The page-horizontal padding is applied before the md gaps are placed, so both entries
        // sit inside the page margins.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.pageHorizontal),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // Both entries use weight 1f, so they split the row width left after the gap in equal
            // halves.
            ContractModuleEntry(
                title = "我的卡包",
                hint = "查看已经取得的资产",
                modifier = Modifier.weight(1f),
                onClick = onOpenPack,
            )
            ContractModuleEntry(
                title = "领取新任务",
                hint = "发现下一份契约",
                modifier = Modifier.weight(1f),
                onClick = onOpenDiscover,
            )
        }
    }
}
