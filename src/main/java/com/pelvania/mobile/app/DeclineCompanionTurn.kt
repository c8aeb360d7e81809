/*
 * Declines the companion probe's current turn. The view model is resolved through Lazy, so it is
 * first fetched when this is called.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.companionprobe.CompanionProbeViewModel
import kotlin.Lazy

internal class DeclineCompanionTurn(
    private val companionProbeViewModel: Lazy<CompanionProbeViewModel>,
) : () -> Unit {
    override fun invoke() {
        companionProbeViewModel.value.declineCurrentTurn()
    }
}
