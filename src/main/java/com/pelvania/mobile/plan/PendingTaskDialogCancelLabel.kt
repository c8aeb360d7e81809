/*
 * Supplies the fixed cancel label 取消 as RowScope content, ready to be passed directly as a dialog
 * button's content.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object PendingTaskDialogCancelLabel {
  internal val content: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }
}
