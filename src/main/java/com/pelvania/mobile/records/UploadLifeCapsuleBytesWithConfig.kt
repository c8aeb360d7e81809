/*
 * Sends raw bytes to an upload URL through the transport repository, taking the authority host
 * from the runtime config at each call.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.runtime.RuntimeConfigProvider

suspend fun uploadLifeCapsuleBytesWithConfig(
    runtimeConfigProvider: RuntimeConfigProvider,
    bundledDebugCaPem: ByteArray?,
    path: String,
    bytes: ByteArray,
    headers: Map<String, String>,
    mediaType: String?,
) {
    LifeFeaturesTransportRepository.uploadLifeCapsuleBytes(
        uploadUrl = path,
        bytes = bytes,
        requiredHeaders = headers,
        mimeType = mediaType.orEmpty(),
        authorityHost = runtimeConfigProvider.read().apiAuthorityHost,
        debugCaPem = bundledDebugCaPem,
    )
}
