/*
 * Supplies the fixed label 确认终止 as RowScope content, ready to be passed directly as a button's
 * content.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object TerminationConfirmButtonLabel {
  internal val content: @Composable RowScope.() -> Unit = {
    Text(text = "确认终止")
  }
}
