/*
 * Closes the hang-up confirmation by clearing its shared flag, without calling any leave handler.
 */
package com.pelvania.mobile.call

import androidx.compose.runtime.MutableState

internal class NativeCoReadingCallScreenCancelHangupAction(
  private val confirmHangupWithDraftDelegate: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    confirmHangupWithDraftDelegate.value = false
  }
}
