/*
 * Function object that forwards a wish key to the view model's confirmWishDeletion, usable as a
 * plain callback.
 */
package com.pelvania.mobile.handbook

internal class ConfirmWishDeletionRef(
    private val viewModel: RelationshipHandbookViewModel
) : ((String) -> Unit) {
    override fun invoke(key: String) {
        viewModel.confirmWishDeletion(key)
    }
}
