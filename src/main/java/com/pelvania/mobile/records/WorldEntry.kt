/*
 * Holds one world feed item as an immutable record, combining author, source, text, publish time,
 * status fields, engagement previews and media.
 */
package com.pelvania.mobile.records

/**
 * Only id, author, source, title, body and publishedAtEpochMs are required; the defaults give a
 * confirmed, active, relationship-shared entry with no engagement or media.
 */
data class WorldEntry(
    val id: String,
    val canonicalPostId: String? = null,
    val author: WorldAuthor,
    val source: WorldSource,
    val title: String,
    val body: String,
    val publishedAtEpochMs: Long,
    val visibility: WorldVisibility = WorldVisibility.RELATIONSHIP_SHARED,
    val decisionStatus: WorldDecisionStatus = WorldDecisionStatus.CONFIRMED,
    val governanceStatus: WorldGovernanceStatus = WorldGovernanceStatus.ACTIVE,
    val locationLabel: String? = null,
    val likesCount: Int = 0,
    val likedBy: List<WorldLikePreview> = emptyList(),
    val commentsCount: Int = 0,
    val commentsPreview: List<WorldCommentPreview> = emptyList(),
    val media: List<WorldMedia> = emptyList(),
    val meta: List<WorldMetaItem> = emptyList(),
    val detail: WorldDetail? = null,
    val canRemoveFromWorld: Boolean = false,
    val interactionsEnabled: Boolean = true,
)
