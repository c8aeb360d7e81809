/*
 * Declines the companion probe's current turn; the view model is taken from the Lazy only when
 * invoke runs.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.companionprobe.CompanionProbeViewModel

private class DeclineCompanionTurnAction(
    private val companionProbeViewModelDelegate: Lazy<CompanionProbeViewModel>
) : () -> Unit {
    override fun invoke() {
        companionProbeViewModelDelegate.value.declineCurrentTurn()
    }
}
