package com.pelvania.mobile.binding

/**
 * Suspends until the view model's accept call returns, with no handling of its own.
 */
private suspend fun acceptPreviewedInvitationAction(viewModel: RelationshipBindingViewModel) {
    viewModel.acceptPreviewedInvitation()
}
