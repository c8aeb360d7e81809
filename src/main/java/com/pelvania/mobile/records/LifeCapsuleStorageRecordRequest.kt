/*
 * Carries the fields a caller supplies for a new stored record, without id, statuses or
 * timestamps. Visibility defaults to "relationship_shared".
 */
package com.pelvania.mobile.records

data class LifeCapsuleStorageRecordRequest(
    val spaceId: String,
    val kind: String,
    val title: String,
    val summary: String? = null,
    val content: String? = null,
    val visibility: String = "relationship_shared",
    val sourceReferenceIds: List<String> = emptyList(),
)
