/*
 * Bundles a media key, an upload URL and the headers required for an avatar upload.
 */
package com.pelvania.mobile.profile

internal data class ProfileAvatarUploadIntent(
    val mediaKey: String,
    val uploadUrl: String,
    val requiredHeaders: Map<String, String>,
)
