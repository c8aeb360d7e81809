/*
 * The state of one copy operation; noteId and failureCode are nullable and may be absent.
 */
package com.pelvania.mobile.savedcontent

data class PrivateSavedContentOperation(
    val operationId: String,
    val status: PrivateSavedContentOperationStatus,
    val noteId: String?,
    val failureCode: String?,
    val createdAt: String,
    val updatedAt: String,
)
