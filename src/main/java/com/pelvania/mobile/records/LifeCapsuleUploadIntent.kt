/*
 * Pairs a media key with an upload URL, header map and expiry string.
 */
package com.pelvania.mobile.records

data class LifeCapsuleUploadIntent(
    val mediaKey: String,
    val uploadUrl: String,
    val requiredHeaders: Map<String, String> = emptyMap(),
    val expiresAt: String,
)
