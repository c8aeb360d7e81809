/*
 * Collapses the menu first, then runs the busy-toggle callback, in the same order as the back
 * action.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class MenuToggleBusyAction(
  private val onToggleBusy: () -> Unit,
  private val menuExpandedState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    menuExpandedState.value = false
    onToggleBusy()
  }
}
