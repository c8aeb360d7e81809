package com.pelvania.mobile.chat

/**
 * Byte upload is routed to unsupported; URL, bytes and headers are ignored.
 */
private class UploadMediaBytesUnsupported : suspend (String, ByteArray, Map<String, String>, String) -> Unit {
    override suspend fun invoke(uploadUrl: String, bytes: ByteArray, headers: Map<String, String>, contentType: String) = unsupported("uploadMediaBytes")
}
