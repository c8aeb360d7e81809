/*
 * Collapses the menu before running the back callback, so the menu is closed whatever that
 * callback does.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class MenuBackAction(
  private val onBack: () -> Unit,
  private val menuExpandedState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    menuExpandedState.value = false
    onBack()
  }
}
