/*
 * Dismisses the cancel dialog by clearing its shared flag without triggering any cancellation.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

class WalletDismissCancelDialogAction(
  private val showCancelAutoRenewDialog: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showCancelAutoRenewDialog.value = false
  }
}
