/*
 * Exposes updateRecipientPhoneInput as a one-string callback that passes each recipient phone
 * string to the binding view model.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingViewModel

private class UpdateRecipientPhoneInput(
    private val viewModel: RelationshipBindingViewModel,
) : (String) -> Unit {
    override fun invoke(phone: String) {
        viewModel.updateRecipientPhoneInput(phone)
    }
}
