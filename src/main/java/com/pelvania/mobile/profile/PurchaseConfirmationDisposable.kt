/*
 * Returns a dispose handler that reports the purchase confirmation as no longer visible by passing
 * false.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.DisposableEffectResult

private fun androidx.compose.runtime.DisposableEffectScope.PurchaseConfirmationDisposable(
    onPurchaseConfirmationVisibilityChanged: (Boolean) -> Unit,
): DisposableEffectResult = onDispose {
    onPurchaseConfirmationVisibilityChanged(false)
}
