/*
 * Callback with no arguments that triggers the view model's submitEditing.
 */
package com.pelvania.mobile.handbook

internal class SubmitEditingRef(
    private val viewModel: RelationshipHandbookViewModel
) : (() -> Unit) {
    override fun invoke() {
        viewModel.submitEditing()
    }
}
