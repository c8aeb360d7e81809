/*
 * Holds an issued binding code with its invitation id, timestamps and status.
 */
package com.pelvania.mobile.binding

data class RelationshipBindingGeneratedCode(
    val invitationId: String,
    val code: String,
    val issuedAt: String,
    val expiresAt: String,
    val status: String
)
