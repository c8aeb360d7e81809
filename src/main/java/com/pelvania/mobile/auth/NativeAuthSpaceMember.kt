/*
 * Immutable record of one account's membership in a space: ids, role and status text, optional
 * profile fields, timestamps.
 */
package com.pelvania.mobile.auth

data class NativeAuthSpaceMember(
    val id: String,
    val spaceId: String,
    val accountId: String,
    val role: String,
    val membershipStatus: String,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val gender: String? = null,
    val joinedAt: String? = null,
    val updatedAt: String,
)
