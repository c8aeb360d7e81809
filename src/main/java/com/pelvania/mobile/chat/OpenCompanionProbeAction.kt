/*
 * Opens the companion probe for the detail's thread id, passing false and then true as the two
 * flags.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.companionprobe.CompanionProbeThreadDetail

private class OpenCompanionProbeAction(
    private val onOpenCompanionProbe: (String, Boolean, Boolean) -> Unit,
    private val companionProbeThreadDetail: CompanionProbeThreadDetail,
) : () -> Unit {
    override fun invoke() {
        onOpenCompanionProbe(companionProbeThreadDetail.thread.id, false, true)
    }
}
