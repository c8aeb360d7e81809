/*
 * Builds an action that calls the state's current back-request callback with BACK_BUTTON, ignoring
 * its result.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

@Suppress("FunctionName")
private fun BackButtonAction(latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>): () -> Unit =
    {
        latestRequestBack.value(MobileShellTransitionReason.BACK_BUTTON)
    }
