package com.pelvania.mobile.binding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The busy flag comes from context. While it is true, the label shows progress text.
 */
context(busy: Boolean)
@Composable
internal fun RowScope.IncomingRejectLabel() {
    Text(if (busy) "拒绝中..." else "拒绝")
}
