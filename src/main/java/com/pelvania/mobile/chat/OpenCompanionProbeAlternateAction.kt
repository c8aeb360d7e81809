/*
 * Opens the companion probe for the detail's thread id with the flags reversed from
 * OpenCompanionProbeAction: true, then false.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.companionprobe.CompanionProbeThreadDetail

private class OpenCompanionProbeAlternateAction(
    private val onOpenCompanionProbe: (String, Boolean, Boolean) -> Unit,
    private val companionProbeThreadDetail: CompanionProbeThreadDetail,
) : () -> Unit {
    override fun invoke() {
        onOpenCompanionProbe(companionProbeThreadDetail.thread.id, true, false)
    }
}
