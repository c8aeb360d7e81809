/*
 * Immutable record of an auth space: a required id plus optional type, name, status, creator,
 * member ids and relationship details.
 */
package com.pelvania.mobile.auth

data class NativeAuthSpace(
    val id: String,
    val type: String? = null,
    val name: String? = null,
    val status: String? = null,
    val createdByAccountId: String? = null,
    val memberIds: List<String> = emptyList(),
    val relationshipType: String? = null,
    val relationshipLabel: String? = null,
    val relationshipLifecycle: NativeRelationshipLifecycle? = null,
)
