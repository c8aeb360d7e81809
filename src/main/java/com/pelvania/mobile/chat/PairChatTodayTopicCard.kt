/*
 * Holds one today-topic card's state as immutable data, with two getters derived from it: the
 * question text exposed as body, and whether a replace is allowed.
 */
package com.pelvania.mobile.chat

data class PairChatTodayTopicCard(
    val cardId: String,
    val spaceId: String,
    val threadId: String,
    val messageId: String,
    val title: String,
    val lifecycleStatus: String,
    val contentAvailability: String,
    val createdByAccountId: String,
    val createdAt: String,
    val originalAppendSequence: Long,
    val lastActivityAt: String,
    val lastActivityActorAccountId: String,
    val activitySequence: Long,
    val stateVersion: Long,
    val replacementCount: Int,
    val replacementsRemaining: Int,
    val nextReplaceAllowedAt: String?,
    val revisionId: String? = null,
    val revisionNumber: Int? = null,
    val questionId: String? = null,
    val question: String? = null,
    val hint: String? = null,
    val committedAt: String? = null,
    val committedByAccountId: String? = null,
    val allowedActions: Set<String> = emptySet()
) {
    /**
     * Reads question on every access, so it is null whenever no question is set.
     */
    val body: String?
        get() = question

    /**
     * True only when allowedActions holds the exact string "replace", so the default empty set
     * gives false.
     */
    val refreshAvailable: Boolean
        get() = "replace" in allowedActions
}
