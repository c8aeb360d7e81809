/*
 * Holds one member's account id, avatar URL and status, all as non-null strings.
 */
package com.pelvania.mobile.plan

data class ContractMemberProjection(
    val accountId: String,
    val avatarUrl: String,
    val status: String,
)
