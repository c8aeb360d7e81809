/*
 * Forwards to the view model's rejection of the previewed invitation; callable only from a
 * coroutine.
 */
package com.pelvania.mobile.binding

private suspend fun rejectPreviewedInvitationAction(viewModel: RelationshipBindingViewModel) {
    viewModel.rejectPreviewedInvitation()
}
