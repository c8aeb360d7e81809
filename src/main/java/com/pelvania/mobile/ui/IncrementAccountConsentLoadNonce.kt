/*
 * Raises the account-consent load counter by one on each call, so anything reading that counter
 * sees a new value.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableIntState

private class IncrementAccountConsentLoadNonce(
    private val accountConsentLoadNonce: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        accountConsentLoadNonce.intValue = accountConsentLoadNonce.intValue + 1
    }
}
