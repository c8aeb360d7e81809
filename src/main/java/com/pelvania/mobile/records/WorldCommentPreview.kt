/*
 * Holds a comment's author name and body, plus an optional name that the comment replies to.
 */
package com.pelvania.mobile.records

data class WorldCommentPreview(
    val authorName: String,
    val replyToName: String? = null,
    val body: String,
)
