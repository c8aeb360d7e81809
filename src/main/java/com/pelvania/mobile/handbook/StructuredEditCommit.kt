package com.pelvania.mobile.handbook

/**
 * Keeps the base snapshot beside the optimistic one.
 */
internal data class StructuredEditCommit(
    val baseSnapshot: RelationshipHandbookSnapshot,
    val optimisticSnapshot: RelationshipHandbookSnapshot,
    val kind: RelationshipHandbookEditableKind,
    val generation: Long,
    val entryId: String,
    val editingSessionGeneration: Long,
)
