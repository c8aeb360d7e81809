/*
 * Records an account's selected space, with optional relationship details and a nested lifecycle
 * value.
 */
package com.pelvania.mobile.auth

/**
 * Every field except accountId may be null and defaults to it.
 */
data class NativeActiveSpaceSelection(
    val accountId: String,
    val activeSpaceId: String? = null,
    val activeSpaceType: String? = null,
    val relationshipType: String? = null,
    val relationshipLabel: String? = null,
    val switchedAt: String? = null,
    val relationshipLifecycle: NativeRelationshipLifecycle? = null,
)
