package com.pelvania.mobile.handbook

/**
 * Private to this file; keeps the base snapshot beside the optimistic one.
 */
private data class StructuredEditCommit(
    val baseSnapshot: RelationshipHandbookSnapshot,
    val optimisticSnapshot: RelationshipHandbookSnapshot,
    val kind: RelationshipHandbookEditableKind,
    val generation: Long,
    val entryId: String,
    val editingSessionGeneration: Long,
)
