/*
 * Suspend function object for uploading bytes with headers to an upload URL, delegating wholly to
 * unsupported with its operation name.
 */
package com.pelvania.mobile.chat

internal object UploadMediaBytesUnsupported : suspend (String, ByteArray, Map<String, String>, String) -> Unit {
    override suspend fun invoke(
        uploadUrl: String,
        bytes: ByteArray,
        headers: Map<String, String>,
        uploadId: String,
    ): Unit = unsupported("uploadMediaBytes")
}
