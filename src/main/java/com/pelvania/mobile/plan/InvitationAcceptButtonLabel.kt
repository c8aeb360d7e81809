package com.pelvania.mobile.plan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPelvaniaContractScreenKt16 {
  /**
   * One shared lambda instance, created once when this object initializes.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    Text(text = "接受")
  }
}
