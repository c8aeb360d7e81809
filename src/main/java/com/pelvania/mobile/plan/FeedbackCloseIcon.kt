/*
 * Draws a rounded close icon with the default content tint, and its content description tells
 * screen readers that it closes the prompt.
 */
package com.pelvania.mobile.plan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object FeedbackCloseIcon {
  internal val content: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Close, contentDescription = "关闭提示")
  }
}
