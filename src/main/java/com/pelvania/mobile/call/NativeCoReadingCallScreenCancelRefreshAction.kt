/*
 * Closes the refresh confirmation by clearing its shared flag, without triggering any refresh.
 */
package com.pelvania.mobile.call

import androidx.compose.runtime.MutableState

internal class NativeCoReadingCallScreenCancelRefreshAction(
  private val confirmRefreshContentDelegate: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    confirmRefreshContentDelegate.value = false
  }
}
