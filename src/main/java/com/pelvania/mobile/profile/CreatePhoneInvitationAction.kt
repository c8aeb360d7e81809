/*
 * Turns phone invitation creation into a no-argument callback that passes the view model's
 * createPhoneInvitation call as a block to launchRelationshipAction with the held scope.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingViewModel

import kotlinx.coroutines.CoroutineScope

private class CreatePhoneInvitationAction(
    private val viewModel: RelationshipBindingViewModel,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        launchRelationshipAction(scope) {
            viewModel.createPhoneInvitation()
        }
    }
}
