/*
 * Points to a content revision by id and number, plus its rights record.
 */
package com.pelvania.mobile.auth

data class NativeCoReadingContentVersionRef(
    val contentId: String,
    val revisionId: String,
    val revisionNumber: Int,
    val rightsRecordId: String,
)
