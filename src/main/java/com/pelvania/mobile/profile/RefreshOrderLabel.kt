/*
 * Renders the refresh-order button label, showing 刷新中... while orderLoading is true and 刷新订单
 * otherwise, so the text follows the loading flag.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RefreshOrderLabel(
    private val orderLoading: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        scope: RowScope,
    ) {
        Text(text = if (orderLoading) "刷新中..." else "刷新订单")
    }
}
