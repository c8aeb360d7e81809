/*
 * Holds one busy status record; every field, times included, is a non-null string.
 */
package com.pelvania.mobile.chat

data class BusyStatusSummary(
    val busyStatusId: String,
    val ownerAccountId: String,
    val status: String,
    val startedAt: String,
    val endsAt: String,
    val createdAt: String,
    val updatedAt: String,
)
