/*
 * Uploads a local file as an avatar and returns only the media key, without updating the profile,
 * so the caller chooses when to attach it.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class UploadAvatarMediaKeyAction(
    private val apiClient: NativeAuthApiClient,
    private val runtimeConfigProvider: RuntimeConfigProvider,
    private val bundledDebugCaPem: ByteArray?,
) {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        file: String,
    ): String {
        // The nullable debug CA PEM is forwarded as is, and the runtime config is read again on
        // every call, not cached.
        return uploadProfileAvatarMediaKey(
            session = snapshot,
            localFilePath = file,
            apiClient = apiClient,
            runtimeConfig = runtimeConfigProvider.read(),
            authorityHost = runtimeConfigProvider.read().apiAuthorityHost,
            debugCaPem = bundledDebugCaPem,
        )
    }
}
