/*
 * Holds one reusable composable lambda that draws a rounded close icon for dismissing a card face.
 */
package com.pelvania.mobile.plan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPelvaniaContractAssetCardFacesKt {
  /**
   * The tint is read from the current MaterialTheme, so it follows the active color scheme.
   */
  internal val lambda_1: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Close, contentDescription = "关闭卡面", tint = MaterialTheme.colorScheme.inverseOnSurface)
  }
}
