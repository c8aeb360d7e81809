/*
 * Asks the current handbook back handler for a BACK_BUTTON transition and ignores the Boolean it
 * returns.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class RelationshipHandbookBackAction(
    private val latestRelationshipHandbookRouteBack: State<(MobileShellTransitionReason) -> Boolean>
) : () -> Unit {
    override fun invoke() {
        latestRelationshipHandbookRouteBack.value(
            MobileShellTransitionReason.BACK_BUTTON
        )
    }
}
