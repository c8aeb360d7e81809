/*
 * Clears the dialog flag, then runs the cancel callback; a throwing callback still leaves the flag
 * cleared.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

class WalletCancelConfirmAction(
  private val onCancelAutoRenew: () -> Unit,
  private val showCancelAutoRenewDialog: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
      showCancelAutoRenewDialog.value = false
      onCancelAutoRenew()
  }
}
