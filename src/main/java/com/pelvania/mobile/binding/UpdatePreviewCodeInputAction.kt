/*
 * Takes the entered code string and forwards it directly to updatePreviewCodeInput, without
 * suspending.
 */
package com.pelvania.mobile.binding

internal class UpdatePreviewCodeInputAction(
    private val viewModel: RelationshipBindingViewModel,
) : (String) -> Unit {
    override fun invoke(code: String) {
        viewModel.updatePreviewCodeInput(code)
    }
}
