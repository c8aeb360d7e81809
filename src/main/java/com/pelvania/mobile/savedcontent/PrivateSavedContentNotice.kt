/*
 * A notice about one note, with its kind, display copy and creation timestamp string.
 */
package com.pelvania.mobile.savedcontent

data class PrivateSavedContentNotice(
    val id: String,
    val noteId: String,
    val kind: PrivateSavedContentNoticeKind,
    val copy: String,
    val createdAt: String,
)
