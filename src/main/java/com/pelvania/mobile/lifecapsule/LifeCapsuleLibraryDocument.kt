/*
 * Bundles one stored library record, with its storage and document ids, revision, optional
 * timestamps, capsule state, detail session and settings.
 */
package com.pelvania.mobile.lifecapsule

data class LifeCapsuleLibraryDocument(
    val storageRecordId: String,
    val documentId: String,
    val revision: Int,
    val storageRecordCreatedAt: String = "",
    val storageRecordUpdatedAt: String = "",
    val state: LifeCapsuleState,
    val detailSession: LifeCapsuleDetailSession,
    val settings: LifeCapsuleLibrarySettings,
)
