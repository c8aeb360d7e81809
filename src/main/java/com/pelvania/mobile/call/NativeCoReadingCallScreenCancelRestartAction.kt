/*
 * Closes the restart confirmation by clearing its shared flag, without calling the reset handler.
 */
package com.pelvania.mobile.call

import androidx.compose.runtime.MutableState

internal class NativeCoReadingCallScreenCancelRestartAction(
  private val confirmRestartTakeDelegate: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    confirmRestartTakeDelegate.value = false
  }
}
