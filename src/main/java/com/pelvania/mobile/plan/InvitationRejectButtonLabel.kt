package com.pelvania.mobile.plan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPelvaniaContractScreenKt15 {
  /**
   * Fixed label text; the RowScope receiver lets it sit in button slots.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    Text(text = "拒绝")
  }
}
