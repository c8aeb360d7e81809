package com.pelvania.mobile.binding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * While the busy flag is true, the label shows progress text.
 */
@Composable
internal fun RowScope.IncomingConfirmLabel(busy: Boolean) {
    Text(if (busy) "确认中..." else "确认绑定")
}
