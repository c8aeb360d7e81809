/*
 * Serializable record of an element id, owner account id, version starting at 1, and creation-time
 * millis.
 */
package com.pelvania.mobile.handbook.journal

import kotlinx.serialization.Serializable

@Serializable
data class JournalElementTombstone(
    val id: String,
    val ownerAccountId: String,
    val version: Int = 1,
    val updatedAt: Long = System.currentTimeMillis(),
)
