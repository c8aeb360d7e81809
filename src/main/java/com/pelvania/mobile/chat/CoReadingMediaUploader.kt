/*
 * Sends media bytes to a given upload URL by delegating to uploadCoReadingMediaBytes. It adds the
 * API authority host from runtime config and the debug CA PEM bundled at construction.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class CoReadingMediaUploader(
    private val runtimeConfigProvider: RuntimeConfigProvider,
    private val bundledDebugCaPem: ByteArray,
) : suspend (String, ByteArray, Map<String, String>, String) -> Unit {
    override suspend fun invoke(
        uploadUrl: String,
        bytes: ByteArray,
        headers: Map<String, String>,
        mimeType: String,
    ) {
        // The authority host is read fresh for each upload, so a config change applies to the next
        // call.
        uploadCoReadingMediaBytes(
            uploadUrl = uploadUrl,
            bytes = bytes,
            requiredHeaders = headers,
            mimeType = mimeType,
            authorityHost = runtimeConfigProvider.read().apiAuthorityHost,
            debugCaPem = bundledDebugCaPem,
        )
    }
}
