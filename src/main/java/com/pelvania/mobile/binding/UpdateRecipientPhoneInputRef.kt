/*
 * Passes each recipient phone input string unchanged to the view model, calling it directly
 * without a launch.
 */
package com.pelvania.mobile.binding

internal class UpdateRecipientPhoneInputRef(
    private val viewModel: RelationshipBindingViewModel,
) : (String) -> Unit {
    override fun invoke(phone: String) {
        viewModel.updateRecipientPhoneInput(phone)
    }
}
