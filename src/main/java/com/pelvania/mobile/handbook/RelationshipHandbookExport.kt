/*
 * Holds one handbook export request and its outcome: scope, status and timing, plus page count,
 * size, checksum, failure reason and idempotency details, which are nullable and may be absent.
 */
package com.pelvania.mobile.handbook

import java.time.Instant

data class RelationshipHandbookExport(
    val id: String,
    val handbookId: String,
    val spaceId: String,
    val requestedByAccountId: String,
    val status: String,
    val exportScope: RelationshipHandbookExportScope,
    val requestedAt: Instant,
    val updatedAt: Instant?,
    val pageCount: Int?,
    val mimeType: String?,
    val sizeBytes: Long?,
    val checksum: String?,
    val rendererVersion: String?,
    val failureReason: String?,
    val completedAt: Instant?,
    val failedAt: Instant?,
    val idempotencyKey: String?,
    val idempotencyReplayed: Boolean?,
)
