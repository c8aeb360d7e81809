/*
 * Menu click handler: it collapses the shared expanded state, then opens private mediation.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

private class AiPrivateMediationMenuItem(
    private val onOpenPrivateMediation: () -> Unit,
    private val expandedDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The menu collapses first, before the supplied action runs.
        expandedDelegate.value = false
        onOpenPrivateMediation()
    }
}
