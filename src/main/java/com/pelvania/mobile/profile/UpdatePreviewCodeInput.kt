/*
 * Exposes updatePreviewCodeInput as a one-string callback that passes each preview code string to
 * the binding view model.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingViewModel

private class UpdatePreviewCodeInput(
    private val viewModel: RelationshipBindingViewModel,
) : (String) -> Unit {
    override fun invoke(previewCode: String) {
        viewModel.updatePreviewCodeInput(previewCode)
    }
}
