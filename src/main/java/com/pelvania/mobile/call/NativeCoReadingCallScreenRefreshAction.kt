/*
 * Confirms a content refresh: it clears the refresh confirmation flag and then calls
 * onRefreshCoReadingContent, so the dialog closes first.
 */
package com.pelvania.mobile.call

import androidx.compose.runtime.MutableState

internal class NativeCoReadingCallScreenRefreshAction(
  private val onRefreshCoReadingContent: () -> Unit,
  private val confirmRefreshContentDelegate: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    confirmRefreshContentDelegate.value = false
    onRefreshCoReadingContent()
  }
}
