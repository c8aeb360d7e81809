package com.pelvania.mobile.plan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPelvaniaContractScreenKt1 {
  /**
   * Held in an object, so every caller gets the same lambda instance.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }
}
