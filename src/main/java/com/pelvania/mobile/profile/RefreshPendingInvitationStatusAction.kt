/*
 * Wraps the suspending status refresh in a plain () -> Unit for callers that cannot suspend.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingViewModel

import kotlinx.coroutines.CoroutineScope

internal class RefreshPendingInvitationStatusAction(
    private val model: RelationshipBindingViewModel,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        // Passes the scope and the suspend block to the shared launcher.
        launchRelationshipAction(scope) { runRefreshPendingInvitationStatus(model) }
    }
}
