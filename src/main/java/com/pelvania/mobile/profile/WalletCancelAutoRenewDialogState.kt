/*
 * Each call creates a new, independent dialog-visibility state that starts hidden (false).
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object WalletCancelAutoRenewDialogState : () -> MutableState<Boolean> {
      override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
