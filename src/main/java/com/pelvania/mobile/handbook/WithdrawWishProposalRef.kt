/*
 * Function object that forwards a wish key to the view model's withdrawWishProposal, usable as a
 * plain callback.
 */
package com.pelvania.mobile.handbook

internal class WithdrawWishProposalRef(
    private val viewModel: RelationshipHandbookViewModel
) : ((String) -> Unit) {
    override fun invoke(key: String) {
        viewModel.withdrawWishProposal(key)
    }
}
