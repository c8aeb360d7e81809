/*
 * Serializable enum listing the five states a handbook wish can be in.
 */
package com.pelvania.mobile.handbook

import kotlinx.serialization.Serializable

@Serializable
enum class RelationshipHandbookWishState {
    PENDING_APPROVAL,
    ACTIVE,
    PENDING_COMPLETION,
    PENDING_DELETION,
    COMPLETED,
}
