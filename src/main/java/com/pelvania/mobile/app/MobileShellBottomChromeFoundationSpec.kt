/*
 * Groups the visibility, height and alpha values for the bottom chrome foundation.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.unit.Dp

internal data class MobileShellBottomChromeFoundationSpec(
  val visible: Boolean,
  val height: Dp,
  val alpha: Float,
)
