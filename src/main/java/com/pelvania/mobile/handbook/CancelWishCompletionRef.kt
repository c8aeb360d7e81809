/*
 * Function object that forwards a wish key to the view model's cancelWishCompletion, usable as a
 * plain callback.
 */
package com.pelvania.mobile.handbook

internal class CancelWishCompletionRef(
    private val viewModel: RelationshipHandbookViewModel
) : ((String) -> Unit) {
    override fun invoke(key: String) {
        viewModel.cancelWishCompletion(key)
    }
}
