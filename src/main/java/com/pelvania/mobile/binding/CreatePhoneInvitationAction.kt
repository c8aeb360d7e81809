/*
 * Exposes creating a phone invitation as a no-argument function; each invoke hands the view model
 * call and the stored scope to launchBindingAction.
 */
package com.pelvania.mobile.binding

import kotlinx.coroutines.CoroutineScope

internal class CreatePhoneInvitationAction(
    private val viewModel: RelationshipBindingViewModel,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        launchBindingAction(
            scope = scope,
        ) {
            viewModel.createPhoneInvitation()
        }
    }
}
