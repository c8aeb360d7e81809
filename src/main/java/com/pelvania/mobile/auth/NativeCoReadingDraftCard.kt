/*
 * Immutable value describing a draft for one space and account id, with a poem's id, index, title,
 * author and lines.
 */
package com.pelvania.mobile.auth

data class NativeCoReadingDraftCard(
    val draftId: String,
    val spaceId: String,
    val visibleToAccountId: String,
    val poemId: String,
    val poemIndex: Int,
    val poemTitle: String,
    val poemAuthor: String,
    val poemLines: List<String> = emptyList(),
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val startedAt: String? = null,
    val refreshedAt: String? = null,
    val lastSessionId: String? = null,
    val revision: Int = 0,
    val effectiveAt: String? = null,
    val contentVersionRef: NativeCoReadingContentVersionRef? = null
)
