package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * Upload intent creation is routed to unsupported; file name, type, purpose, size and checksum are
 * ignored.
 */
private class CreateMediaUploadIntentUnsupported : suspend (NativeAuthSessionSnapshot, String, String, String, Long, String) -> NativeMediaUploadIntentResponse {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        fileName: String,
        contentType: String,
        purpose: String,
        byteSize: Long,
        checksum: String
    ): NativeMediaUploadIntentResponse = unsupported("createMediaUploadIntent")
}
