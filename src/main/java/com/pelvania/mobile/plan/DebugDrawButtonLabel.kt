/*
 * Supplies the fixed label 调试抽奖 as RowScope content, so it can be passed straight into a button.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DebugDrawButtonLabel {
  internal val content: @Composable RowScope.() -> Unit = {
    Text(text = "调试抽奖")
  }
}
