/*
 * Function object that forwards a wish key to the view model's cancelWishDeletion, usable as a
 * plain callback.
 */
package com.pelvania.mobile.handbook

internal class CancelWishDeletionRef(
    private val viewModel: RelationshipHandbookViewModel
) : ((String) -> Unit) {
    override fun invoke(key: String) {
        viewModel.cancelWishDeletion(key)
    }
}
