/*
 * Confirms restarting the take: it clears the restart confirmation flag and then calls
 * onResetCoReadingTake, so the dialog closes first.
 */
package com.pelvania.mobile.call

import androidx.compose.runtime.MutableState

internal class NativeCoReadingCallScreenResetTakeAction(
  private val onResetCoReadingTake: () -> Unit,
  private val confirmRestartTakeDelegate: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    confirmRestartTakeDelegate.value = false
    onResetCoReadingTake()
  }
}
