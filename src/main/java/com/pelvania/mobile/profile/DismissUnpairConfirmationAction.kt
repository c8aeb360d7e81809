/*
 * Backs out of the unpair confirmation by delegating to the view model's dismiss method; it keeps
 * no state itself.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingViewModel

private class DismissUnpairConfirmationAction(
    private val viewModel: RelationshipBindingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissUnpairConfirmation()
    }
}
