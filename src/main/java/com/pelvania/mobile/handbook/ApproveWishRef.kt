/*
 * Function object that forwards a wish key to the view model's approveWish, so callers can pass it
 * as a plain callback.
 */
package com.pelvania.mobile.handbook

internal class ApproveWishRef(
    private val viewModel: RelationshipHandbookViewModel
) : ((String) -> Unit) {
    override fun invoke(key: String) {
        viewModel.approveWish(key)
    }
}
