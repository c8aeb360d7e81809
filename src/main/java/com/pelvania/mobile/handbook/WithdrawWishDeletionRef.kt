/*
 * Function object that forwards a wish key to the view model's withdrawWishDeletion, usable as a
 * plain callback.
 */
package com.pelvania.mobile.handbook

internal class WithdrawWishDeletionRef(
    private val viewModel: RelationshipHandbookViewModel
) : ((String) -> Unit) {
    override fun invoke(key: String) {
        viewModel.withdrawWishDeletion(key)
    }
}
