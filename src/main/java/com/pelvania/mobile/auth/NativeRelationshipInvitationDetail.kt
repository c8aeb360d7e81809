/*
 * Pairs an invitation with the caller's role string, an optional counterparty account, name and
 * avatar, and an optional binding setup.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipInvitationDetail(
    val invitation: NativeRelationshipInvitation,
    val actorRole: String,
    val counterpartyAccountId: String? = null,
    val counterpartyDisplayName: String? = null,
    val counterpartyAvatarUrl: String? = null,
    val setup: NativeRelationshipBindingSetup? = null,
)
