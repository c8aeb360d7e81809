/*
 * Carries the media key, upload URL and headers an upload must send.
 */
package com.pelvania.mobile.handbook.journal

data class JournalMediaUploadIntent(
    val mediaKey: String,
    val uploadUrl: String,
    val requiredHeaders: Map<String, String>,
)
