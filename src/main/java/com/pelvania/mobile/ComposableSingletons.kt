/*
 * Holds a single shared composable lambda that shows a fixed Text label in a Row scope.
 */
package com.pelvania.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
  val `lambda-1`: @Composable
  RowScope.() -> Unit = @Composable {
      Text(text = "重试")
  }
}
