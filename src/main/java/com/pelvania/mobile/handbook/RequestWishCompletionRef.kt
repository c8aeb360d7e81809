/*
 * Function object that forwards a wish key to the view model's requestWishCompletion, usable as a
 * plain callback.
 */
package com.pelvania.mobile.handbook

internal class RequestWishCompletionRef(
    private val viewModel: RelationshipHandbookViewModel
) : ((String) -> Unit) {
    override fun invoke(key: String) {
        viewModel.requestWishCompletion(key)
    }
}
