/*
 * Phases a relationship retention flow can be in.
 */
package com.pelvania.mobile.app

enum class RelationshipRetentionPhase {
    NORMAL,
    PENDING_SELECTION,
    TRANSITION
}
