/*
 * Fields for writing a journal page; space, expected version and client page id are optional and
 * default to null.
 */
package com.pelvania.mobile.handbook.journal

data class JournalPageWriteRequest(
    val spaceId: String? = null,
    val pageKind: String,
    val visibility: String,
    val contentJson: String,
    val expectedVersion: Int? = null,
    val clientPageId: String? = null,
)
