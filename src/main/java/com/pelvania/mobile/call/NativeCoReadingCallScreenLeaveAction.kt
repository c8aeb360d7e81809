/*
 * Confirms leaving: it clears the hang-up confirmation flag first and then calls onLeave, so the
 * dialog is already closed when leaving runs.
 */
package com.pelvania.mobile.call

import androidx.compose.runtime.MutableState

internal class NativeCoReadingCallScreenLeaveAction(
  private val onLeave: () -> Unit,
  private val confirmHangupWithDraftDelegate: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    confirmHangupWithDraftDelegate.value = false
    onLeave()
  }
}
