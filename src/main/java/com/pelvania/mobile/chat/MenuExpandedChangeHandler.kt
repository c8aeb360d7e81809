/*
 * Copies each requested expanded value straight into the shared menu state, with no filtering.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class MenuExpandedChangeHandler(
  private val menuExpandedState: MutableState<Boolean>,
) : (Boolean) -> Unit {
  override fun invoke(expanded: Boolean) {
    menuExpandedState.value = expanded
  }
}
