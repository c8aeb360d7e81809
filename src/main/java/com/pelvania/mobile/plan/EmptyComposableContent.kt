/*
 * A composable lambda that emits nothing, for slots that must stay blank.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.Composable

internal object EmptyComposableContent {
  internal val content: @Composable () -> Unit = {
  }
}
