/*
 * Renders wallet history entries in list order inside a Column, one WalletHistoryListItem per
 * snapshot.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.pelvania.mobile.commerce.PelvaniaCommerceWalletHistoryItemSnapshot

// Card content listing wallet history entries, separated by dividers.
internal fun walletHistoryItems(
    items: List<PelvaniaCommerceWalletHistoryItemSnapshot>,
): @Composable ColumnScope.() -> Unit = {
    items.forEachIndexed { index, item ->
        WalletHistoryListItem(item)
        // Dividers go only between items: a list of three gets two, and an empty or single-item
        // list gets none.
        if (index != items.lastIndex) {
            HorizontalDivider()
        }
    }
}
