/*
 * Sets a local image file as the profile avatar in two steps: uploadProfileAvatarMediaKey sends
 * the file and yields a media key, then the profile gateway records that key and returns the
 * updated profile.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAccountProfile
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class UploadAvatarAndUpdateAction(
    private val apiClient: NativeAuthApiClient,
    private val runtimeConfigProvider: RuntimeConfigProvider,
    private val bundledDebugCaPem: ByteArray?,
    private val profileGateway: PelvaniaProfileGateway,
) {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        file: String,
    ): NativeAccountProfile {
        // Runtime config is read twice, once in full and once for its authority host, and the
        // debug CA may be null.
        val mediaKey = uploadProfileAvatarMediaKey(
            session = snapshot,
            localFilePath = file,
            apiClient = apiClient,
            runtimeConfig = runtimeConfigProvider.read(),
            authorityHost = runtimeConfigProvider.read().apiAuthorityHost,
            debugCaPem = bundledDebugCaPem,
        )
        return profileGateway.updateAvatar(snapshot, mediaKey)
    }
}
