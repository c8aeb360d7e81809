/*
 * Holds one saved favorite or note entry: its messages, optional AI summary, error text and
 * generation details. Fields after errorMessage default to null, so callers may omit them.
 */
package com.pelvania.mobile.savedcontent

data class PrivateSavedContentItem(
    val id: String,
    val kind: PrivateSavedContentKind,
    val status: PrivateSavedContentStatus,
    val title: String,
    val messages: List<PrivateSavedContentMessage>,
    val aiSummary: String?,
    val savedAt: String,
    val errorMessage: String?,
    val generationOutcome: PrivateSavedContentGenerationOutcome? = null,
    val currentRevision: Int? = null,
    val conversationDisplayName: String? = null,
    val originScope: String? = null,
    val conversationAvatarUrl: String? = null,
)
