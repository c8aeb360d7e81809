/*
 * Holds one co-reading card as immutable data with value equality; every property has a default,
 * so a card can be built with no arguments.
 */
package com.pelvania.mobile.auth

/**
 * Only the five nullable properties default to null; other strings and lists start empty, the
 * preview starts as a default instance, and revision starts at zero.
 */
data class NativeCoReadingCanonicalCard(
    val id: String = "",
    val spaceId: String = "",
    val actorAccountId: String = "",
    val actorEndpointId: String? = null,
    val contentId: String = "",
    val entrySource: String = "",
    val visibility: String = "",
    val state: String = "",
    val excludeContentIds: List<String> = emptyList(),
    val contentPreview: NativeCoReadingCanonicalContentPreview = NativeCoReadingCanonicalContentPreview(),
    val availableActions: List<String> = emptyList(),
    val idempotencyKey: String? = null,
    val createdAt: String = "",
    val updatedAt: String = "",
    val startedAt: String? = null,
    val completedAt: String? = null,
    val revision: Int = 0,
    val effectiveAt: String = "",
    val contentVersionRef: NativeCoReadingContentVersionRef? = null,
)
