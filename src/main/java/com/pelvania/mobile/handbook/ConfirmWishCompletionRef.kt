/*
 * Function object that forwards a wish key to the view model's confirmWishCompletion, usable as a
 * plain callback.
 */
package com.pelvania.mobile.handbook

internal class ConfirmWishCompletionRef(
    private val viewModel: RelationshipHandbookViewModel
) : ((String) -> Unit) {
    override fun invoke(key: String) {
        viewModel.confirmWishCompletion(key)
    }
}
