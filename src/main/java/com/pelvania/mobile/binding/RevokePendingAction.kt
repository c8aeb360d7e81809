/*
 * Non-suspending function object that, on each call, hands launchBindingAction the held scope and
 * a lambda calling revokePendingInvitation.
 */
package com.pelvania.mobile.binding

import kotlinx.coroutines.CoroutineScope

internal class RevokePendingAction(
    private val viewModel: RelationshipBindingViewModel,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        launchBindingAction(scope) {
            viewModel.revokePendingInvitation()
        }
    }
}
