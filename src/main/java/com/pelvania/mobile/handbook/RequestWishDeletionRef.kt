/*
 * Function object that forwards a wish key to the view model's requestWishDeletion, usable as a
 * plain callback.
 */
package com.pelvania.mobile.handbook

internal class RequestWishDeletionRef(
    private val viewModel: RelationshipHandbookViewModel
) : ((String) -> Unit) {
    override fun invoke(key: String) {
        viewModel.requestWishDeletion(key)
    }
}
