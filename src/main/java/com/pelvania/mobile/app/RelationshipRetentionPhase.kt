package com.pelvania.mobile.app

internal enum class RelationshipRetentionPhase {
    NORMAL,
    PENDING_SELECTION,
    TRANSITION
}
