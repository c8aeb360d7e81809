/*
 * Decides whether a shared wish entry may change when a given account performs an action.
 * transition never edits the entry it is given. It returns Rejected, Removed, or Updated holding a
 * copy with a new state and a version one higher. Request actions record the actor in
 * requestedByAccountId, and every answer clears it. canRespondToPendingRequest repeats the guards
 * of the confirm and cancel branches so callers can check in advance.
 */
package com.pelvania.mobile.handbook

object WishStateMachine {
    fun canRespondToPendingRequest(
        entry: RelationshipHandbookWishEntry,
        actorAccountId: String,
    ): Boolean {
        // Both ids are trimmed so padding never makes one account look like two. A blank actor or
        // a missing or blank requester yields false.
        val actor = actorAccountId.trim()
        val requester = entry.requestedByAccountId?.trim().orEmpty()
        return actor.isNotEmpty() &&
            requester.isNotEmpty() &&
            requester != actor &&
            entry.state in setOf(
                RelationshipHandbookWishState.PENDING_COMPLETION,
                RelationshipHandbookWishState.PENDING_DELETION,
            )
    }

    internal fun transition(
        entry: RelationshipHandbookWishEntry,
        actorAccountId: String,
        action: WishAction,
    ): WishMutationResult {
        // A blank actor is rejected for every action before any state is checked.
        val actor = actorAccountId.trim()
        if (actor.isEmpty()) return WishMutationResult.Rejected
        // requester is null when requestedByAccountId is null or blank after trimming, and the
        // answer branches treat that as no outstanding request.
        val requester = entry.requestedByAccountId?.trim().takeIf { !it.isNullOrEmpty() }
        // Without a requester the owner is the counterparty. For example, with owner a and no
        // requester, actor b may approve but actor a is rejected.
        val counterpartyId = requester ?: entry.ownerAccountId.trim()
        // Every Updated result raises the version by exactly one, so 4 becomes 5.
        val nextVersion = entry.version + 1
        return when (action) {
            WishAction.RequestCompletion -> {
                // Either account may open a completion request from ACTIVE, and the actor becomes
                // the requester that the other account must answer.
                if (entry.state != RelationshipHandbookWishState.ACTIVE) {
                    WishMutationResult.Rejected
                } else {
                    WishMutationResult.Updated(
                        entry.copy(
                            state = RelationshipHandbookWishState.PENDING_COMPLETION,
                            version = nextVersion,
                            requestedByAccountId = actor,
                        ),
                    )
                }
            }
            WishAction.WithdrawProposal -> {
                // counterpartyId equals the owner only when no requester is recorded or the
                // requester is the owner, so a request recorded by another account blocks the
                // withdrawal.
                val isAuthor = entry.ownerAccountId.trim() == actor && counterpartyId == actor
                if (entry.state != RelationshipHandbookWishState.PENDING_APPROVAL || !isAuthor) {
                    WishMutationResult.Rejected
                } else {
                    WishMutationResult.Removed
                }
            }
            WishAction.Approve -> {
                // Approval must come from an account other than the counterparty, so whoever
                // counts as the proposer cannot approve their own proposal.
                if (entry.state != RelationshipHandbookWishState.PENDING_APPROVAL || counterpartyId.isEmpty() || counterpartyId == actor) {
                    WishMutationResult.Rejected
                } else {
                    WishMutationResult.Updated(
                        entry.copy(
                            state = RelationshipHandbookWishState.ACTIVE,
                            version = nextVersion,
                            requestedByAccountId = null,
                        ),
                    )
                }
            }
            is WishAction.ConfirmCompletion -> {
                // Only the account that did not ask may confirm. A blank completedAt is rejected,
                // so a COMPLETED entry always carries a timestamp.
                if (entry.state != RelationshipHandbookWishState.PENDING_COMPLETION || requester == null || requester == actor || action.completedAt.isBlank()) {
                    WishMutationResult.Rejected
                } else {
                    WishMutationResult.Updated(
                        entry.copy(
                            state = RelationshipHandbookWishState.COMPLETED,
                            version = nextVersion,
                            requestedByAccountId = null,
                            completedAt = action.completedAt,
                        ),
                    )
                }
            }
            WishAction.CancelCompletion -> {
                if (entry.state != RelationshipHandbookWishState.PENDING_COMPLETION || requester == null || requester == actor) {
                    WishMutationResult.Rejected
                } else {
                    WishMutationResult.Updated(
                        entry.copy(
                            state = RelationshipHandbookWishState.ACTIVE,
                            version = nextVersion,
                            requestedByAccountId = null,
                        ),
                    )
                }
            }
            WishAction.RequestDeletion -> {
                if (entry.state != RelationshipHandbookWishState.ACTIVE) {
                    WishMutationResult.Rejected
                } else {
                    WishMutationResult.Updated(
                        entry.copy(
                            state = RelationshipHandbookWishState.PENDING_DELETION,
                            version = nextVersion,
                            requestedByAccountId = actor,
                        ),
                    )
                }
            }
            WishAction.WithdrawDeletion -> {
                // Only the account that requested the deletion may withdraw it.
                if (entry.state != RelationshipHandbookWishState.PENDING_DELETION || requester != actor) {
                    WishMutationResult.Rejected
                } else {
                    WishMutationResult.Updated(
                        entry.copy(
                            state = RelationshipHandbookWishState.ACTIVE,
                            version = nextVersion,
                            requestedByAccountId = null,
                        ),
                    )
                }
            }
            WishAction.ConfirmDeletion -> {
                // Confirming deletes the entry outright instead of returning an updated copy.
                if (entry.state != RelationshipHandbookWishState.PENDING_DELETION || requester == null || requester == actor) {
                    WishMutationResult.Rejected
                } else {
                    WishMutationResult.Removed
                }
            }
            WishAction.CancelDeletion -> {
                if (entry.state != RelationshipHandbookWishState.PENDING_DELETION || requester == null || requester == actor) {
                    WishMutationResult.Rejected
                } else {
                    WishMutationResult.Updated(
                        entry.copy(
                            state = RelationshipHandbookWishState.ACTIVE,
                            version = nextVersion,
                            requestedByAccountId = null,
                        ),
                    )
                }
            }
        }
    }
}
