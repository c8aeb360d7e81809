/*
 * Stores a measured header's pixel height in shared state and drops the width; for example, a
 * 1080×240 size stores 240.
 */
package com.pelvania.mobile.call

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal class NativeCoReadingCallScreenHeaderSizeAction(
  private val headerHeightPxDelegate: MutableState<Int>
) : (IntSize) -> Unit {
  override fun invoke(size: IntSize) {
    headerHeightPxDelegate.value = size.height
  }
}
