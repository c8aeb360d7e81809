/*
 * Turns accepting the previewed invitation into a no-argument function, so callers need neither
 * the view model nor the coroutine scope.
 */
package com.pelvania.mobile.binding

import kotlinx.coroutines.CoroutineScope

internal class AcceptPreviewedInvitationAction(
    private val viewModel: RelationshipBindingViewModel,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        // The view model call runs inside launchBindingAction with the scope stored at
        // construction.
        launchBindingAction(
            scope = scope,
        ) {
            viewModel.acceptPreviewedInvitation()
        }
    }
}

private suspend fun acceptPreviewedInvitationAction(viewModel: RelationshipBindingViewModel) {
    viewModel.acceptPreviewedInvitation()
}
