/*
 * Holds Compose state for IME visibility and bottom inset, starting hidden at zero dp.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp

internal class MobileShellImeState {
  val visible = mutableStateOf(false)
  val bottomInset = mutableStateOf(0.dp)
}
