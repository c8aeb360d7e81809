/*
 * Nullable counterpart profile fields, all defaulting to null.
 */
package com.pelvania.mobile.binding

internal data class RelationshipCounterpartMirror(
    val accountId: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val gender: String? = null
)
