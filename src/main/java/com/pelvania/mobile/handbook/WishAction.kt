/*
 * Each action is a sealed subtype, so a when expression over WishAction must cover every case or
 * have an else branch.
 */
package com.pelvania.mobile.handbook

/** Actions on a wish's lifecycle. */
sealed interface WishAction {
    data object Approve : WishAction

    data object WithdrawProposal : WishAction

    data object RequestCompletion : WishAction

    data object CancelCompletion : WishAction

    /**
     * The only action that carries data: completedAt, kept as a plain String.
     */
    data class ConfirmCompletion(
        val completedAt: String,
    ) : WishAction

    data object RequestDeletion : WishAction

    data object ConfirmDeletion : WishAction

    data object WithdrawDeletion : WishAction

    data object CancelDeletion : WishAction
}
