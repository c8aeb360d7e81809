package com.pelvania.mobile.plan

import androidx.compose.runtime.Composable

internal object ComposableSingletonsPelvaniaContractScreenKt13 {
  /**
   * Intentionally renders nothing, for slots that require content but need none.
   */
  internal val lambda_1: @Composable () -> Unit = {
  }
}
