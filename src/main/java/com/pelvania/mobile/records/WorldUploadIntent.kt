/*
 * Module-internal record of an upload target, with its headers and expiry string.
 */
package com.pelvania.mobile.records

internal data class WorldUploadIntent(
    val mediaKey: String,
    val uploadUrl: String,
    val requiredHeaders: Map<String, String>,
    val expiresAt: String,
)
