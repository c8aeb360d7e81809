/*
 * Uploads a local file as the session's profile avatar and returns the repository's string result.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun MainActivity.uploadProfileAvatar(
    session: NativeAuthSessionSnapshot,
    localFilePath: String,
): String = profileSettingsRepository.uploadPelvaniaProfileAvatar(
    session = session,
    localFilePath = localFilePath,
)
