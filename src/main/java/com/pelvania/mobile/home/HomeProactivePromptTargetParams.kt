/*
 * Groups seven optional string fields, all defaulting to null, so a caller sets only those that
 * apply.
 */
package com.pelvania.mobile.home

data class HomeProactivePromptTargetParams(
    val spaceId: String? = null,
    val entryId: String? = null,
    val cardId: String? = null,
    val diaryId: String? = null,
    val level: String? = null,
    val targetDate: String? = null,
    val relationshipSegmentId: String? = null,
)
