/*
 * Serializable enum whose two values record why a wish was removed.
 */
package com.pelvania.mobile.handbook

import kotlinx.serialization.Serializable

@Serializable
enum class RelationshipHandbookWishRemovalReason {
    WITHDRAW_PROPOSAL,
    CONFIRM_DELETION,
}
