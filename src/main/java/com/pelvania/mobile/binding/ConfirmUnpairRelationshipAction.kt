/*
 * Forwards to the view model's unpair confirmation; being suspend, it needs a coroutine caller.
 */
package com.pelvania.mobile.binding

private suspend fun confirmUnpairRelationshipAction(viewModel: RelationshipBindingViewModel) {
    viewModel.confirmUnpairRelationship()
}
